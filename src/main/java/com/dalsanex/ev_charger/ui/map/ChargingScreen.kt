/*
 * Draws the whole charging session as one column: a fixed header, a scrolling body picked by
 * `state.phase`, and a bottom action area picked by the same phase. Stopping goes through a saved
 * confirmation flag and an `AlertDialog` before `onStop` runs. `elapsedMs` ticks once a second
 * until the state carries an end time, then holds at the end. `receiptData` builds one
 * `ReceiptData`, which feeds both `ReceiptCard` on screen and `ReceiptExporter.download`, so the
 * screen and the PDF show the same text.
 */
package com.dalsanex.ev_charger.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.network.CARD_FIX_CODES
import com.dalsanex.ev_charger.network.MoneyErrorCopy
import com.dalsanex.ev_charger.network.dto.MoneyDto
import com.dalsanex.ev_charger.network.dto.SessionCardPaymentDto
import com.dalsanex.ev_charger.ui.auth.BrandPrimaryButton
import com.dalsanex.ev_charger.ui.components.AppLoadingIndicator
import com.dalsanex.ev_charger.ui.components.receiptCardLines
import com.dalsanex.ev_charger.ui.components.receiptPaymentBlocks
import com.dalsanex.ev_charger.ui.components.rememberReceiptShape
import com.dalsanex.ev_charger.ui.history.DisplayZone
import com.dalsanex.ev_charger.ui.theme.BorderGrey
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.StatusOffline
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary
import com.dalsanex.ev_charger.util.ReceiptData
import com.dalsanex.ev_charger.util.ReceiptExporter
import com.dalsanex.ev_charger.util.formatMoney
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/** Date of a receipt, in the app's display zone; Locale.US keeps the month names fixed. */
private val ReceiptDateFormat = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.US)
    .withZone(DisplayZone)

/**
 * Full-screen charging flow, one screen per [ChargingPhase] of [state]: starting, the live
 * session with its stop confirmation, stopping, ended awaiting the receipt, the completed
 * receipt with its PDF download, and the failure with retry or the add-card route.
 * [onMinimize] is null when the session can't be minimised into the capsule.
 */
@Composable
fun ChargingFlow(
    state: ChargingUiState,
    onStop: () -> Unit,
    onExit: () -> Unit,
    onRetry: () -> Unit,
    onAddCard: () -> Unit,
    onMinimize: (() -> Unit)?,
) {
    // Saveable, so a pending confirmation survives a configuration change; only the dialog's
    // buttons or its dismissal set it back to false.
    var confirmStop by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(20.dp),
    ) {
        // Sits outside the scrolling column, so the station header stays in place while the body
        // scrolls.
        ChargingHeader(state, onMinimize)
        // The weight gives this column all the height between the header and the actions, and the
        // scroll lets a long receipt grow without pushing the buttons off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            when (state.phase) {
                ChargingPhase.STARTING -> Waiting(stringResource(R.string.charge_starting))
                ChargingPhase.ACTIVE -> LiveStats(state)
                // Keeps the last live figures on screen under the spinner while the charger
                // confirms the stop.
                ChargingPhase.STOPPING -> {
                    LiveStats(state)
                    Waiting(stringResource(R.string.charging_stopping))
                }
                ChargingPhase.ENDED -> EndedBody(state)
                ChargingPhase.COMPLETED -> CompletedBody(state)
                ChargingPhase.FAILED -> FailedBody(state)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The stop button only raises `confirmStop`; `onStop` is reached only through the dialog
        // below.
        ChargingActions(state, { confirmStop = true }, onExit, onRetry, onAddCard)
    }
    // The dialog only stands while the session is still live.
    if (confirmStop && state.phase == ChargingPhase.ACTIVE) {
        // Each button clears the flag first, so the dialog closes whether or not `onStop` changes
        // the phase.
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            confirmButton = {
                TextButton(onClick = { confirmStop = false; onStop() }, content = stopDialogConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { confirmStop = false }, content = stopDialogKeepLabel) },
            title = stopDialogTitleLabel,
            text = { Text(stringResource(R.string.stop_dialog_body), color = TextMuted, style = MutedText) },
            containerColor = Color.White,
        )
    }
}

/** Session title, station and connector, and the minimise action when there is one. */
@Composable
private fun ChargingHeader(state: ChargingUiState, onMinimize: (() -> Unit)?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(R.drawable.ic_station_info),
            contentDescription = null,
            tint = BrandTeal,
            modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.charging_session_title), color = TextMuted, style = MutedText)
            Text(state.station.name, color = TextPrimary, style = PrimaryText, maxLines = 1)
            // `listOfNotNull` drops a missing serial and a blank type or power. For example, no
            // serial, type "CCS2" and power "50 kW" join to "CCS2 · 50 kW", and with all three
            // missing the line is an empty string.
            val meta = listOfNotNull(
                state.station.serial?.let { stringResource(R.string.charging_station_no, it) },
                state.connector.type.takeIf { it.isNotBlank() },
                state.connector.powerLabel.takeIf { it.isNotBlank() },
            )
            Text(meta.joinToString(" · "), color = TextMuted, fontSize = 13.sp)
        }
        // With no `onMinimize` there is no minimise button at all.
        if (onMinimize != null) {
            TextButton(onClick = onMinimize) {
                Text(stringResource(R.string.charging_minimize), color = BrandTeal)
            }
        }
    }
}

/** Spinner with a caption, for the phases that wait on the charger. */
@Composable
private fun Waiting(text: String) {
    Spacer(Modifier.height(24.dp))
    AppLoadingIndicator()
    Spacer(Modifier.height(16.dp))
    Text(text, color = TextMuted, style = MutedText, textAlign = TextAlign.Center)
}

/** Live energy, power, elapsed time and cost, with the card hold when known. */
@Composable
private fun LiveStats(state: ChargingUiState) {
    Text(stringResource(R.string.charging_energy), color = TextMuted, style = MutedText)
    Text(kwhText(state.energyKwh.toDouble()), color = TextPrimary, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    // `Locale.US` keeps the decimal point a dot on every device locale, with one decimal place.
    Text(
        stringResource(R.string.charging_kw, "%.1f".format(Locale.US, state.powerKw)),
        color = BrandTeal,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // `toInt` truncates, so 57.9 shows as "57%". The line shows only when `socKnown` is set.
    if (state.socKnown) Text("${state.socPercent.toInt()}%", color = TextMuted, style = MutedText)
    Spacer(Modifier.height(24.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // `elapsedMs` recomposes this tile every second while the session runs.
        StatTile(R.drawable.ic_stat_time, stringResource(R.string.charging_time), clockText(elapsedMs(state)), Modifier.weight(1f))
        StatTile(
            R.drawable.ic_stat_charged,
            stringResource(R.string.charging_price),
            state.costMinor?.let { formatMoney(it, state.currency) } ?: "—",
            Modifier.weight(1f),
        )
    }
    // The funded line shows only when `funded` is non-null, in that amount's own currency.
    state.funded?.let {
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.charging_funded_line, formatMoney(it.amountMinor, it.currency)), color = TextMuted, style = MutedText)
    }
}

/** Charging is over; the receipt is on its way, or is left to the history once the wait ran out. */
@Composable
private fun EndedBody(state: ChargingUiState) {
    Text(stringResource(R.string.charging_ended_title), color = TextPrimary, style = PrimaryText)
    StopReasonNote(state.stopReason)
    Spacer(Modifier.height(16.dp))
    // By now `endedAtEpochMs` is usually set, so the time tile holds still.
    ChargeStats(state.energyKwh.toDouble(), elapsedMs(state))
    Spacer(Modifier.height(16.dp))
    Text(stringResource(R.string.charging_idle_note), color = TextMuted, style = MutedText, textAlign = TextAlign.Center)
    // Once the receipt wait has timed out, the spinner gives way to a note that points to the
    // history. The Close button in `ChargingActions` appears under the same flag.
    if (state.receiptPendingTimedOut) {
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.charging_ended_receipt_in_history), color = TextMuted, style = MutedText, textAlign = TextAlign.Center)
    } else {
        Waiting(stringResource(R.string.receipt_pending))
    }
}

/** The settled session: its stats and its receipt. */
@Composable
private fun CompletedBody(state: ChargingUiState) {
    Icon(
        painter = painterResource(R.drawable.ic_check_circle),
        contentDescription = null,
        tint = BrandTeal,
        modifier = Modifier.size(48.dp),
    )
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.charge_done_title), color = TextPrimary, style = PrimaryText)
    Text(stringResource(R.string.charge_done_subtitle), color = TextMuted, style = MutedText, textAlign = TextAlign.Center)
    StopReasonNote(state.stopReason)
    Spacer(Modifier.height(16.dp))
    // Uses the receipt's energy once it is there, and the live figure until then.
    val energy = (state.receipt?.energyKwh ?: state.energyKwh).toDouble()
    ChargeStats(energy, elapsedMs(state))
    Spacer(Modifier.height(16.dp))
    val receipt = state.receipt
    // Without a receipt, the early return leaves out the receipt card, the idle line and the
    // download button. Only the spinner shows.
    if (receipt == null) {
        Waiting(stringResource(R.string.receipt_pending))
        return
    }
    // A null `correlationId` becomes an empty string, which makes the file name fall back to the
    // start time.
    val data = receiptData(
        receipt = receipt,
        sessionId = state.correlationId.orEmpty(),
        station = state.station.name,
        startedAtMs = state.startedAtEpochMs,
        durationMs = elapsedMs(state),
        funded = state.funded,
        returned = state.refundReturned,
        pending = state.refundPending,
        rejected = state.refundRejected,
        payments = state.cardPayments,
    )
    // The same `data` goes to the download below, so the PDF matches what is on screen.
    ReceiptCard(data)
    // The idle fee gets its own line only when it is above zero.
    receipt.idleFeeMinor?.takeIf { it > 0 }?.let {
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.receipt_idle_line, formatMoney(it, receipt.currency)), color = TextMuted, style = MutedText)
    }
    Spacer(Modifier.height(16.dp))
    // Read during composition and captured by the click lambda, since composition locals can't be
    // read inside `onClick`.
    val context = LocalContext.current
    OutlinedButton(
        onClick = { ReceiptExporter.download(context, data) },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(100.dp),
        content = downloadReceiptLabel,
    )
}

/** The failure, in the copy of its error code. */
@Composable
private fun FailedBody(state: ChargingUiState) {
    Text(stringResource(R.string.charge_failed_title), color = TextPrimary, style = PrimaryText)
    Spacer(Modifier.height(8.dp))
    // Falls back to the generic text when there is no error code, or when the lookup gives null.
    val message = state.errorCode?.let { MoneyErrorCopy.forCode(it) } ?: R.string.charge_failed_generic
    Text(stringResource(message), color = StatusOffline, style = MutedText, textAlign = TextAlign.Center)
}

/** Explains a stop the rider didn't ask for; nothing for the rider's own stop. */
@Composable
internal fun StopReasonNote(stopReason: String?) {
    // An unparsable or null reason, or one with no explanation, returns before anything is drawn,
    // so the rider's own stop leaves no note.
    val res = SessionStopReason.parse(stopReason)?.getExplanationRes() ?: return
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.charge_done_early), color = TextPrimary, fontWeight = FontWeight.SemiBold)
    Text(stringResource(res), color = TextMuted, style = MutedText, textAlign = TextAlign.Center)
}

/** The phase's buttons at the bottom of the flow. */
@Composable
private fun ChargingActions(
    state: ChargingUiState,
    onStop: () -> Unit,
    onExit: () -> Unit,
    onRetry: () -> Unit,
    onAddCard: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        when (state.phase) {
            ChargingPhase.ACTIVE -> BrandPrimaryButton(
                stringResource(R.string.charging_stop),
                onStop,
                containerColor = StatusOffline,
                leadingIcon = R.drawable.ic_stop,
            )
            // While the receipt is still awaited there is no button. Close appears only after the
            // wait has timed out, together with the history note in `EndedBody`.
            ChargingPhase.ENDED -> if (state.receiptPendingTimedOut) {
                BrandPrimaryButton(stringResource(R.string.charging_close), onExit)
            }
            ChargingPhase.COMPLETED -> Button(
                onClick = onExit,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(100.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandTeal),
                content = backToMapLabel,
            )
            ChargingPhase.FAILED -> {
                // A code in `CARD_FIX_CODES` offers the add-card route instead of a retry. A null
                // code never matches here unless that set holds null.
                if (state.errorCode in CARD_FIX_CODES) {
                    BrandPrimaryButton(stringResource(R.string.charge_failed_add_card_cta), onAddCard)
                } else {
                    BrandPrimaryButton(stringResource(R.string.charge_retry), onRetry)
                }
                // Close is offered next to either the add-card or the retry button.
                TextButton(onClick = onExit) { Text(stringResource(R.string.charging_close), color = TextMuted) }
            }
            // No actions while the flow waits on the charger.
            ChargingPhase.STARTING, ChargingPhase.STOPPING -> Unit
        }
    }
}

/** Time since the start, frozen at the end once the session ended; ticks each second until then. */
@Composable
private fun elapsedMs(state: ChargingUiState): Long {
    // `produceState` is keyed on `endedAtEpochMs`, so a change of end time restarts the producer.
    // While the end time is null, the loop writes the current time every second. Once it is set,
    // the restarted producer skips the loop and the ticking stops.
    val now by produceState(System.currentTimeMillis(), state.endedAtEpochMs) {
        while (state.endedAtEpochMs == null) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    // The end time, once known, replaces the ticking clock. For example, a start of 1,000,000 and
    // an end of 1,125,000 give 125,000 ms, shown as "00:02:05". The floor at zero keeps a start
    // time that lies ahead of the device clock from giving a negative duration.
    return ((state.endedAtEpochMs ?: now) - state.startedAtEpochMs).coerceAtLeast(0L)
}

/** Icon, label and value of one charge figure. */
@Composable
internal fun StatTile(icon: Int, label: String, value: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = BrandTeal.copy(alpha = 0.08f)) {
        Column(Modifier.padding(12.dp)) {
            Icon(painterResource(icon), contentDescription = null, tint = BrandTeal, modifier = Modifier.size(20.dp))
            Spacer(Modifier.height(6.dp))
            Text(label, color = TextMuted, fontSize = 12.sp)
            Text(value, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/** Charged energy, average power and charge time of a finished session; [durationMs] null when unknown. */
@Composable
internal fun ChargeStats(energyKwh: Double, durationMs: Long?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null `durationMs` turns both the average-power and the charge-time tiles into dashes,
        // while energy is always shown.
        StatTile(R.drawable.ic_stat_charged, stringResource(R.string.stat_charged), kwhText(energyKwh), Modifier.weight(1f))
        StatTile(R.drawable.ic_stat_speed, stringResource(R.string.stat_avg_power), avgPowerText(energyKwh, durationMs), Modifier.weight(1f))
        StatTile(R.drawable.ic_stat_time, stringResource(R.string.stat_charge_time), durationMs?.let(::clockText) ?: "—", Modifier.weight(1f))
    }
}

/** Energy with its unit, e.g. "12.35 kWh". */
@Composable
internal fun kwhText(kwh: Double): String = stringResource(R.string.receipt_energy_line, "%.2f".format(Locale.US, kwh))

/** Energy over time in kW, or a dash when the duration is unknown or zero. */
@Composable
private fun avgPowerText(energyKwh: Double, durationMs: Long?): String {
    // A null duration counts as zero hours, and zero hours gives a dash instead of a division by
    // zero. For example, 12.35 kWh over 1,800,000 ms is 0.5 h, shown as "24.7" kW.
    val hours = (durationMs ?: 0L) / 3_600_000.0
    return if (hours > 0) stringResource(R.string.charging_kw, "%.1f".format(Locale.US, energyKwh / hours)) else "—"
}

/** Duration as HH:MM:SS; hours don't wrap at 24. */
internal fun clockText(ms: Long): String {
    // Integer division drops any part of a second. For example, 90,061,000 ms is 90,061 s, which
    // is 25 h, 1 min and 1 s: "25:01:01".
    val s = ms / 1000
    return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
}

/**
 * The receipt as text, both for [ReceiptCard] and for the PDF of [ReceiptExporter]: price rows,
 * card section, per-payment blocks, charge stats and the fiscal footer.
 */
@Composable
internal fun receiptData(
    receipt: ReceiptUi,
    sessionId: String,
    station: String,
    startedAtMs: Long,
    durationMs: Long?,
    funded: MoneyDto?,
    returned: MoneyDto?,
    pending: MoneyDto?,
    rejected: MoneyDto?,
    payments: List<SessionCardPaymentDto>,
): ReceiptData {
    // Every amount on the receipt is formatted in the receipt's currency, not the live session's.
    val money = { minor: Long -> formatMoney(minor, receipt.currency) }
    val energy = receipt.energyChargeMinor ?: 0L
    val idle = receipt.idleFeeMinor ?: 0L
    // Whatever the parts exceed the total by was taken off as a discount.
    val discount = receipt.totalMinor?.let { energy + idle - it } ?: 0L
    val lines = buildList {
        // The energy row is always present, even when its charge is zero.
        add(stringResource(R.string.receipt_energy_kwh_line, "%.2f".format(Locale.US, receipt.energyKwh)) to money(energy))
        if (idle > 0) add(stringResource(R.string.receipt_idle_fee_line) to money(idle))
        // The discount row shows the amount with a leading minus sign added to the formatted
        // money.
        if (discount > 0) add(stringResource(R.string.receipt_discount_line) to "−" + money(discount))
    }
    // Without a duration, only the energy stat is listed.
    val stats = listOfNotNull(
        stringResource(R.string.stat_energy) to kwhText(receipt.energyKwh.toDouble()),
        durationMs?.let { stringResource(R.string.stat_avg_power) to avgPowerText(receipt.energyKwh.toDouble(), it) },
        durationMs?.let { stringResource(R.string.stat_charge_time) to clockText(it) },
    )
    return ReceiptData(
        fileName = "receipt-${sessionId.ifBlank { startedAtMs.toString() }}.pdf",
        station = station,
        dateLine = stringResource(R.string.receipt_date_line, ReceiptDateFormat.format(Instant.ofEpochMilli(startedAtMs))),
        total = money(receipt.totalMinor ?: (energy + idle)),
        lines = lines,
        card = payments.firstNotNullOfOrNull { it.cardText }?.let { stringResource(R.string.receipt_card, it) }.orEmpty(),
        stats = stats,
        cardLines = receiptCardLines(funded, returned, pending, rejected),
        payments = receiptPaymentBlocks(payments),
        footer = receipt.rsGeId.takeIf { it.isNotBlank() }?.let { stringResource(R.string.receipt_rs_ge, it) }
            ?: stringResource(R.string.receipt_payment_not_fiscal),
    )
}

/** On-screen receipt: total, price rows, card section and payments on the toothed receipt shape. */
@Composable
internal fun ReceiptCard(data: ReceiptData, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = rememberReceiptShape(),
        color = BrandTeal.copy(alpha = 0.06f),
    ) {
        Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 32.dp)) {
            Text(stringResource(R.string.receipt_amount), color = TextMuted, style = MutedText)
            Text(data.total, color = TextPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(data.dateLine, color = TextMuted, fontSize = 12.sp)
            HorizontalDivider(Modifier.padding(vertical = 12.dp), color = BorderGrey)
            data.lines.forEach { (label, value) -> ReceiptRow(label, value) }
            // The card section, with its divider and heading, shows only when there is a card line
            // or at least one card amount row.
            if (data.card.isNotBlank() || data.cardLines.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(vertical = 12.dp), color = BorderGrey)
                Text(stringResource(R.string.receipt_card_block), color = TextPrimary, fontWeight = FontWeight.SemiBold)
                if (data.card.isNotBlank()) Text(data.card, color = TextMuted, fontSize = 13.sp)
                data.cardLines.forEach { (label, value) -> ReceiptRow(label, value) }
            }
            // Each payment block opens with its own divider and title, then lists its label and
            // value rows.
            data.payments.forEach { (title, rows) ->
                HorizontalDivider(Modifier.padding(vertical = 12.dp), color = BorderGrey)
                Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                rows.forEach { (label, value) -> ReceiptRow(label, value) }
            }
            // The bottom padding of the column is larger than the top, leaving room above the
            // toothed lower edge of the receipt shape.
            Spacer(Modifier.height(12.dp))
            Text(data.footer, color = TextMuted, fontSize = 12.sp)
        }
    }
}

/** One label-value row of the receipt; a blank value leaves the label alone. */
@Composable
private fun ReceiptRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // A blank value leaves only the label, which then spans the row through its weight.
        if (value.isNotBlank()) Text(value, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
