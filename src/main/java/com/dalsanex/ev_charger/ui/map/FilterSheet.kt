/*
 * Shows a bottom sheet that edits a local copy of the station filters and reports it only when the
 * show-results button is pressed. The draft starts from current. Connector chips add or remove an
 * apiType, power chips pick at most one minimum kW, and the switch sets or clears the availability
 * value. Dismissing the sheet drops the draft without calling onApply, and the clear button resets
 * only the draft, not the applied filters. FILTER_TYPES and POWER_STEPS fix which chips appear and
 * in what order.
 */
package com.dalsanex.ev_charger.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.StationFilters
import com.dalsanex.ev_charger.ui.auth.BrandPrimaryButton
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary

/** Availability filter value sent to the gateway. */
private const val AVAILABILITY_AVAILABLE = "available"

/** Connector kinds offered as chips; the gateway filters on [ConnectorType.apiType]. */
private val FILTER_TYPES = listOf(
    "CCS2" to "CCS2", "CCS1" to "CCS1", "Type 2" to "TYPE2", "Type 1" to "TYPE1",
    "NACS" to "NACS", "GB/T" to "GB/T", "CHAdeMO" to "CHADEMO",
).map { (label, api) -> ConnectorType(label, connectorIconRes(label), api) }

/** Minimum-power chips: label and kW. */
private val POWER_STEPS = listOf(
    R.string.filter_pw_1 to 7, R.string.filter_pw_2 to 11, R.string.filter_pw_3 to 22,
    R.string.filter_pw_4 to 50, R.string.filter_pw_5 to 100, R.string.filter_pw_6 to 150,
)

/**
 * Filter sheet: connector types, minimum power and available-only, edited as a draft of
 * [current] and handed to [onApply] by the show-results button.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FilterSheet(current: StationFilters, onApply: (StationFilters) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so the draft is read from current only when the sheet enters
    // composition; a change to current while the sheet is open does not reach the draft.
    var draft by remember { mutableStateOf(current) }
    // One colour set is shared by both chip groups, so selected connector and power chips look
    // alike.
    val chipColors = FilterChipDefaults.filterChipColors(
        selectedContainerColor = BrandTeal.copy(alpha = 0.12f),
        selectedLabelColor = BrandTeal,
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.filters_title), Modifier.weight(1f), color = TextPrimary, style = PrimaryText)
                // Clearing replaces the whole draft with default filters and applies nothing until
                // show results is pressed; the button is disabled while the draft is already
                // empty.
                TextButton(onClick = { draft = StationFilters() }, enabled = !draft.isEmpty, content = filterClearLabel)
            }
            SectionLabel(R.string.filter_connector_type)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip's state comes from whether the draft holds its apiType, not its label:
                // the Type 2 chip is on when the draft holds TYPE2, and tapping it again removes
                // TYPE2; several types can be on at once.
                FILTER_TYPES.forEach { type ->
                    val on = type.apiType in draft.connectorTypes
                    FilterChip(
                        selected = on,
                        onClick = {
                            draft = draft.copy(
                                connectorTypes = if (on) draft.connectorTypes - type.apiType else draft.connectorTypes + type.apiType,
                            )
                        },
                        label = { Text(type.label) },
                        leadingIcon = { Icon(painterResource(type.iconRes), null, Modifier.size(18.dp)) },
                        colors = chipColors,
                    )
                }
            }
            SectionLabel(R.string.filter_power_label)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Power chips act as a single choice: tapping 50 while 22 is selected sets
                // minPowerKw to 50, and tapping 50 again sets it to null, meaning no minimum.
                POWER_STEPS.forEach { (label, kw) ->
                    val on = draft.minPowerKw == kw
                    FilterChip(
                        selected = on,
                        onClick = { draft = draft.copy(minPowerKw = if (on) null else kw) },
                        label = { Text(stringResource(label)) },
                        colors = chipColors,
                    )
                }
            }
            SectionLabel(R.string.filter_active_availability)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.filter_available_only), Modifier.weight(1f), color = TextPrimary)
                // Any non-null availability shows the switch as on; switching on stores
                // AVAILABILITY_AVAILABLE and switching off clears it to null.
                Switch(
                    checked = draft.availability != null,
                    onCheckedChange = { draft = draft.copy(availability = if (it) AVAILABILITY_AVAILABLE else null) },
                    colors = SwitchDefaults.colors(checkedTrackColor = BrandTeal),
                )
            }
            Spacer(Modifier.height(20.dp))
            // Hands the draft over as it stands; closing the sheet afterwards is left to the
            // caller.
            BrandPrimaryButton(text = stringResource(R.string.filter_show_results), onClick = { onApply(draft) })
        }
    }
}

@Composable
private fun SectionLabel(label: Int) {
    // Gives every section title 12 dp above and 6 dp below, which also spaces the chip groups
    // apart.
    Spacer(Modifier.height(12.dp))
    Text(stringResource(label), color = TextMuted, style = MutedText)
    Spacer(Modifier.height(6.dp))
}
