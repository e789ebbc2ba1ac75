package com.dalsanex.ev_charger.network

/**
 * Boundary-mapped auth errors (backend envelope and client-mapped codes).
 */
sealed class AuthError(val code: String) : Exception(code) {
    /** Backend returned an error envelope; carries `error.code` verbatim. */
    data class Backend(val backendCode: String) : AuthError(backendCode)
    /**
     * Client-mapped codes share the `client.` prefix, which keeps them apart from backend envelope
     * codes.
     */
    object FeatureDisabled : AuthError("client.feature_disabled")
    object Network : AuthError("client.network_unavailable")
    object Unknown : AuthError("client.unknown")
}
