package com.dalsanex.ev_charger.data.model

/** What the sign-in flow shows: restore in progress, signed out, busy, code sent, signed in or failed. */
sealed interface AuthState {
    /** A stored session is being restored at launch. */
    data object Restoring : AuthState

    /** No session. */
    data object LoggedOut : AuthState

    /** A sign-in request is in flight. */
    data object Loading : AuthState

    /** An OTP went to [phoneNumber] (E.164); the code entry shows. */
    data class CodeSent(val phoneNumber: String) : AuthState

    /** Signed in as [user]. */
    data class Success(val user: AuthUser) : AuthState

    /** The last request failed with the error [code]. */
    data class Error(val code: String) : AuthState
}
