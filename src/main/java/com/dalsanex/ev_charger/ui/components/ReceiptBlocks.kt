/*
 * Turns receipt money and card-payment data into label/value rows for a receipt screen, with
 * labels from string resources and amounts through formatMoney. receiptCardLines builds a short
 * summary of what was taken from the card and at most one return-related row. receiptPaymentBlocks
 * builds one header plus its rows for each payment, in list order. Both call stringResource, so
 * they are composables and must be called from composable code.
 */
package com.dalsanex.ev_charger.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.network.dto.MoneyDto
import com.dalsanex.ev_charger.network.dto.SessionCardPaymentDto
import com.dalsanex.ev_charger.util.formatMoney
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Payment times are shown in this fixed zone whatever the device's zone is.
 */
private val ReceiptZone: ZoneId = ZoneId.of("Asia/Tbilisi")
/**
 * Locale.US keeps the month abbreviation in English whatever the device locale is.
 */
private val ReceiptDateFormat = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.US)

/**
 * Card breakdown. A return row exists only when there is something to return, in priority
 * rejected > pending > returned.
 */
@Composable
fun receiptCardLines(
    funded: MoneyDto?,
    returned: MoneyDto?,
    pending: MoneyDto?,
    rejected: MoneyDto?
): List<Pair<String, String>> = buildList {
    funded?.let {
        add(stringResource(R.string.receipt_taken_from_card) to formatMoney(it.amountMinor, it.currency))
    }
    when {
        // The when stops at its first match, so a rejected refund hides any pending or returned
        // amount. For the rejected and pending rows the amount goes inside the label text and the
        // value is an empty string.
        rejected != null -> add(
            stringResource(R.string.receipt_refund_rejected_line, formatMoney(rejected.amountMinor, rejected.currency)) to ""
        )
        pending != null -> add(
            stringResource(R.string.receipt_refund_pending_line, formatMoney(pending.amountMinor, pending.currency)) to ""
        )
        // A returned amount of zero or less adds no row.
        returned != null && returned.amountMinor > 0 -> add(
            stringResource(R.string.receipt_returned_to_card) to formatMoney(returned.amountMinor, returned.currency)
        )
        else -> Unit
    }
}

/** Per-transaction blocks for the receipt's payment section. */
@Composable
fun receiptPaymentBlocks(payments: List<SessionCardPaymentDto>): List<Pair<String, List<Pair<String, String>>>> =
    payments.map { payment ->
        val header = stringResource(R.string.receipt_payment_order, payment.sequence)
        val lines = buildList {
            add(stringResource(R.string.receipt_payment_paid) to formatMoney(payment.amountMinor, payment.currency))
            // The returned row only appears for a positive refunded amount.
            if (payment.refundedMinor > 0) {
                add(stringResource(R.string.receipt_payment_returned) to formatMoney(payment.refundedMinor, payment.currency))
            }
            payment.cardText?.let { add(stringResource(R.string.receipt_payment_card) to it) }
            // Null and blank transaction ids both leave the row out.
            payment.transactionId?.takeIf { it.isNotBlank() }?.let {
                add(stringResource(R.string.receipt_payment_transaction) to it)
            }
            // Fall back to created_at when paid_at is unknown.
            val paidAt = (payment.paidAt ?: payment.createdAt)?.let {
                // A timestamp that does not parse as an offset date-time gives null, so the date
                // row is dropped and nothing is thrown.
                runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ReceiptZone).format(ReceiptDateFormat) }.getOrNull()
            }
            paidAt?.let { add(stringResource(R.string.receipt_payment_date) to it) }
        }
        header to lines
    }
