package com.dalsanex.ev_charger.network

/**
 * Error envelope for the station boundary, so callers branch on a typed [code]
 * string. `infra.not_found` is not retryable; network failures and other
 * backend codes are.
 */
sealed class StationError(val code: String) : Exception(code) {
    /** True when the backend reported `infra.not_found`. */
    fun isNotFound(): Boolean = code == "infra.not_found"

    /** True iff the same request may succeed later (connectivity or server-side). */
    fun isRetryable(): Boolean = this is Network || (this is Backend && code != "infra.not_found")

    /**
     * Network is retryable and is never reported as not-found.
     */
    object Network : StationError("client.network_unavailable")
    /**
     * The backend code becomes both the error's code and its exception message.
     */
    data class Backend(val backendCode: String) : StationError(backendCode)
    /**
     * Unknown is neither retryable nor not-found.
     */
    object Unknown : StationError("client.unknown")
}
