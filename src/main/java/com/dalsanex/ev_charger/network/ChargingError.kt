package com.dalsanex.ev_charger.network

/**
 * Typed charging-session failures carrying the backend or client-mapped error code.
 */
sealed class ChargingError(val code: String) : Exception(code) {
    data class Backend(val backendCode: String) : ChargingError(backendCode)
    object Network : ChargingError("client.network_unavailable")
    object Unknown : ChargingError("client.unknown")

    /**
     * Matches any code ending in `.not_found`, whatever its prefix.
     */
    val isNotFound: Boolean
        get() = code.endsWith(".not_found")

    /** Network drops, and backend failures other than not-found or money-blocked codes, may be retried. */
    val isRetryable: Boolean
        get() = when (this) {
            is Network -> true
            is Backend -> !isNotFound && !isMoneyBlocked
            is Unknown -> false
        }

    /**
     * Covers every card-fix code plus wallet debt. A Backend error with any of these is never
     * retryable.
     */
    val isMoneyBlocked: Boolean
        get() = code in MONEY_BLOCKED_CODES
}
