/*
 * Billing failures carry one code string, and the derived flags sort that code for retry and
 * card-decline handling.
 */
package com.dalsanex.ev_charger.network

/**
 * Typed billing failures carrying the backend or client-mapped error code.
 */
sealed class BillingError(val code: String) : Exception(code) {
    data class Backend(val backendCode: String) : BillingError(backendCode)
    object Network : BillingError("client.network_unavailable")
    object Unknown : BillingError("client.unknown")

    /**
     * Card declines are not retryable, since billing.card_declined is neither in progress nor
     * unavailable.
     */
    val isRetryable: Boolean
        get() = this is Network || isInProgress || isGatewayUnavailable

    val isInProgress: Boolean
        get() = code == "gateway.request_in_progress"

    val isCardDeclined: Boolean
        get() = code == "billing.card_declined"

    /**
     * The suffix needs a dot, so billing.gateway_unavailable needs its own equality test.
     */
    val isGatewayUnavailable: Boolean
        get() = code == "billing.gateway_unavailable" || code.endsWith(".unavailable")
}
