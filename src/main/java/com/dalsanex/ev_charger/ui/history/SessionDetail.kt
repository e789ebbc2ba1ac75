package com.dalsanex.ev_charger.ui.history

import com.dalsanex.ev_charger.network.dto.SessionCardPaymentDto
import com.dalsanex.ev_charger.ui.map.ReceiptUi

/** One session with its receipt, if any, and its card payments. */
data class SessionDetail(
    val record: ChargeRecord,
    val receipt: ReceiptUi? = null,
    val receiptNotFound: Boolean = false,
    val payments: List<SessionCardPaymentDto> = emptyList(),
)
