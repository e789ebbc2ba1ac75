package com.dalsanex.ev_charger.ui.reservations

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.network.MoneyErrorCopy
import com.dalsanex.ev_charger.network.dto.ReservationDto
import com.dalsanex.ev_charger.ui.map.Connector
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.StatusOffline
import com.dalsanex.ev_charger.ui.theme.TextMuted
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Reservation block for a connector.
 *
 * Without a hold it shows the fee note; with a hold it shows the remaining time as an `m:ss`
 * countdown. A progress line is shown while a reserve/cancel is in flight, and a failed
 * reserve/cancel (mapped via [MoneyErrorCopy]) becomes an inline error line. The button cancels
 * the current hold, or reserves the connector when there is none and [cardAllowsStart]; it is
 * disabled while a request is in flight.
 */
@Composable
fun ReserveBlock(
    connector: Connector?,
    state: ReservationUiState,
    cardAllowsStart: Boolean,
    onReserve: (Connector) -> Unit,
    onCancel: (ReservationDto) -> Unit,
) {
    // A 1 Hz tick so the hold countdown refreshes. Only runs while a hold exists.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val anyHold = connector != null && state.holds.any { it.connectorId == connector.id }
    // Keyed on anyHold: when a hold appears or goes away, the running loop is cancelled and
    // relaunched. With no hold the loop body never runs and the effect ends at once.
    LaunchedEffect(anyHold) {
        while (anyHold) {
            now.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // Passing the ticking time means each tick re-derives the hold, and reading now here makes
    // this block recompose every second.
    val hold = connector?.let { state.holdFor(it.id, now.longValue) }
    val working = connector != null && state.isWorking(connector.id)

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (hold == null) {
            Text(stringResource(R.string.reserve_fee_note), color = TextMuted, style = MutedText)
        } else {
            // If expiresAtMs gives null, the end falls back to now, so the countdown shows 0:00.
            val endMs = expiresAtMs(hold) ?: now.longValue
            // Clamped so a hold past its expiry reads 0:00 rather than a negative time. For
            // example, 125,400 ms left is 125 s, which shows as "2:05".
            val remainMs = (endMs - now.longValue).coerceAtLeast(0)
            val totalSec = remainMs / 1000
            val mm = totalSec / 60
            val ss = totalSec % 60
            // Locale.US keeps ASCII digits and the m:ss shape whatever the device locale.
            val timer = String.format(Locale.US, "%d:%02d", mm, ss)
            Text(
                text = stringResource(R.string.reserve_held, timer),
                color = BrandTeal, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        if (working) {
            Spacer(Modifier.height(4.dp))
            // The Cancelling phase gets its own text. Any other in-flight phase shows the generic
            // working text.
            Text(
                stringResource(
                    if (state.phase is ReservationPhase.Cancelling) R.string.reserve_cancelling
                    else R.string.reserve_working
                ),
                color = TextMuted, style = MutedText,
            )
        }
        (state.phase as? ReservationPhase.Failed)?.let { failed ->
            Spacer(Modifier.height(4.dp))
            Text(stringResource(MoneyErrorCopy.forCode(failed.code)), color = StatusOffline, style = MutedText)
        }

        Spacer(Modifier.height(8.dp))
        // The button needs a connector, a hold to cancel or a card that allows reserving, and no
        // request in flight.
        val enabled = !working && connector != null && (hold != null || cardAllowsStart)
        // Rebuilt whenever hold, connector or a callback changes, so a click never acts on a stale
        // hold. An existing hold takes precedence over reserving.
        val onClick = remember(hold, onCancel, connector, onReserve) {
            { when {
                hold != null -> onCancel(hold)
                connector != null -> onReserve(connector)
            } }
        }
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = enabled,
            shape = RoundedCornerShape(100.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = BrandTeal,
            ),
            border = BorderStroke(
                1.dp, if (enabled) BrandTeal else BrandTeal.copy(alpha = 0.4f)
            ),
        ) {
            // While a request is in flight, the spinner takes the icon's place.
            if (working) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = BrandTeal,
                )
            } else {
                Icon(
                    painterResource(R.drawable.ic_schedule),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(if (hold == null) R.string.reserve_cta else R.string.reserve_cancel),
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
