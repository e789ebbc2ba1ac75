/*
 * Shows a modal bottom sheet that lets the user search the country list and pick one, reporting
 * the choice through onSelected and a dismissal through onDismiss. Each country is paired with its
 * name in the device's primary locale, filtered by the typed query and sorted by that name. The
 * search field writes into a query state. Each change recomputes the filtered list, which the lazy
 * list then renders as flag, name and dial-code rows.
 */
package com.dalsanex.ev_charger.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.model.Countries
import com.dalsanex.ev_charger.data.model.Country
import com.dalsanex.ev_charger.ui.theme.BorderGrey
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary

/**
 * Country-code picker bottom sheet showing flag emoji and localized country
 * names; search by country name, dial code, or ISO code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountryCodePickerSheet(
    onDismiss: () -> Unit,
    onSelected: (Country) -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the first locale in the configuration's list is used for display names.
    val locale = androidx.compose.ui.platform.LocalConfiguration.current.locales[0]
    // The empty initial value matches every country, so the sheet opens with the full list.
    val query = remember { mutableStateOf("") }

    // Remember keyed on query AND locale so the displayed names re-resolve
    // correctly when the device language changes while the sheet is open.
    val filtered = remember(query.value, locale) {
        // The localized name is resolved once per country here, so the filter, the sort and the
        // rows all reuse the same string.
        Countries.ALL
            .map { it to it.displayName(locale) }
            .filter { (country, name) ->
                val q = query.value.trim().removePrefix("+")
                // A query that is blank or only "+" reduces to empty and keeps every country.
                q.isEmpty() ||
                    name.contains(q, ignoreCase = true) ||
                    country.dialCode.contains(q) ||
                    country.iso.contains(q, ignoreCase = true)
            }
            .sortedBy { it.second }
    }

    // Tapping a row only calls onSelected and does not hide this sheet, so closing it after a
    // choice is left to the caller.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.country_picker_title),
                style = PrimaryText,
                color = TextPrimary,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // Each keystroke replaces query.value, which changes the remember key above and
            // rebuilds the filtered list.
            BrandOutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = BrandTeal,
                    cursorColor = BrandTeal,
                    focusedLabelColor = BrandTeal,
                ),
            )
            Spacer(Modifier.height(8.dp))
            // The height cap keeps the sheet from growing with long lists; rows beyond it scroll.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
            ) {
                // Keying rows by ISO code keeps item identity stable as filtering reorders them,
                // and requires ISO codes in Countries.ALL to be unique.
                items(filtered, key = { it.first.iso }) { (country, name) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelected(country) }
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(country.flagEmoji, fontSize = 22.sp)
                        Spacer(Modifier.width(12.dp))
                        // The weight lets the name take the leftover width, pushing the dial code
                        // to the row's end.
                        Text(
                            name,
                            style = PrimaryText,
                            color = TextPrimary,
                            modifier = Modifier.weight(1f),
                        )
                        // The plus sign is added only for display, mirroring the prefix the filter
                        // strips from the query.
                        Text(
                            "+${country.dialCode}",
                            style = MutedText,
                            color = TextMuted,
                        )
                    }
                    // A divider follows every row, including the last.
                    HorizontalDivider(color = BorderGrey.copy(alpha = 0.4f))
                }
            }
        }
    }
}
