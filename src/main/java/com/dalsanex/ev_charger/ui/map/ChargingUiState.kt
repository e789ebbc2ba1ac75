package com.dalsanex.ev_charger.ui.map

import com.dalsanex.ev_charger.network.dto.MoneyDto
import com.dalsanex.ev_charger.network.dto.SessionCardPaymentDto

/**
 * Single UI snapshot of a charging session.
 */
data class ChargingUiState(
    val station: Station,
    val connector: Connector,
    val phase: ChargingPhase,
    val correlationId: String? = null,
    val backendState: String = "",
    val socPercent: Float = 0f,
    /**
     * Whether [socPercent] holds a known value.
     */
    val socKnown: Boolean = false,
    val energyKwh: Float = 0f,
    val powerKw: Float = 0f,
    val costMinor: Long? = null,
    val currency: String = "GEL",
    val startedAtEpochMs: Long = 0L,
    val endedAtEpochMs: Long? = null,
    val stopReason: String? = null,
    val receiptPendingTimedOut: Boolean = false,
    val errorCode: String? = null,
    val receipt: ReceiptUi? = null,
    val funded: MoneyDto? = null,
    val refundReturned: MoneyDto? = null,
    val refundPending: MoneyDto? = null,
    val refundRejected: MoneyDto? = null,
    // Card payments linked to this session.
    val cardPayments: List<SessionCardPaymentDto> = emptyList(),
) {
    /**
     * Parsed view of [stopReason] via [SessionStopReason.parse].
     */
    val parsedStopReason: SessionStopReason?
        get() = SessionStopReason.parse(stopReason)
}
