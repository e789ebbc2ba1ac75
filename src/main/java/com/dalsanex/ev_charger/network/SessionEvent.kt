package com.dalsanex.ev_charger.network

/**
 * Everything that can arrive on a session WebSocket. The session screen
 * collects these events and renders/navigates based on which variant fires.
 */
sealed interface SessionEvent {

    /**
     * Charge started. Carries the transaction id so the session screen can
     * correlate subsequent meter values and log entries against this charge.
     */
    data class Started(
        /** Transaction id, kept as a string. */
        val txId: String,
        val startedAt: String?,
    ) : SessionEvent

    /**
     * Mid-session meter sample. Drives the live ticker on the session screen.
     *
     * - [energyKwh] accrued energy in kWh.
     * - [powerKw] current power in kW.
     * - [socPercent] state of charge; [socKnown] says whether the charger
     *   reported it, so the ticker can omit the row instead of showing a
     *   misleading 0%.
     * - [costMinor] cost so far in minor currency units; null when the
     *   session carries no tariff.
     * - [fundedMinor]/[fundedCurrency] remaining prepayment funding; null when
     *   there is none to count down.
     */
    data class Sample(
        val energyKwh: Double,
        val powerKw: Double,
        val socPercent: Double,
        /** Whether [socPercent] was actually reported. */
        val socKnown: Boolean,
        val costMinor: Long?,
        val currency: String,
        /**
         * Remaining prepayment funding, in [fundedCurrency]'s minor units.
         * Null when there is no prepayment to count down.
         */
        val fundedMinor: Long? = null,
        val fundedCurrency: String? = null,
    ) : SessionEvent

    /**
     * Graceful close — final totals the receipt screen renders.
     */
    data class Completed(
        val endedAt: String?,
        val totalEnergyKwh: Double,
        val totalCostMinor: Long?,
        val idleFeeMinor: Long?,
        val currency: String,
        /** Why the session ended; null when not reported. */
        val stopReason: String? = null,
        /** Money returned for this charge, in [refundCurrency]'s minor units - null when none. */
        val refundMinor: Long? = null,
        val refundCurrency: String? = null,
    ) : SessionEvent

    /**
     * Session ended, with the end time, reason and total energy but without
     * final cost totals.
     */
    data class Ended(
        val endedAt: String?,
        val stopReason: String?,
        val totalEnergyKwh: Double,
    ) : SessionEvent

    /**
     * Stream-level failure (malformed frame, decode failure or connection
     * error).
     */
    data class StreamError(val cause: Throwable?) : SessionEvent

    /** The session WebSocket has opened. */
    data object Open : SessionEvent

    /** The session failed, with a reason and an error code. */
    data class Failed(
        val reason: String,
        val errorCode: String,
    ) : SessionEvent
}
