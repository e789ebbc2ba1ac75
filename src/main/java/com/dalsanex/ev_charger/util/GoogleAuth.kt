package com.dalsanex.ev_charger.util

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope

/**
 * Native Google Identity: builds the [AuthorizationRequest] (email and profile
 * scopes with offline access) and turns the activity result into an
 * [AuthorizationResult].
 */
object GoogleAuth {

    private const val TAG = "EvGoogleAuth"

    private const val WEB_SERVER_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /** True when a web server client id is set in place of the placeholder. */
    val isConfigured: Boolean
        get() = WEB_SERVER_CLIENT_ID.isNotBlank() && !WEB_SERVER_CLIENT_ID.startsWith("YOUR_")

    /**
     * With offline access the result carries a server auth code for this client id. Forcing the
     * code asks for one that can be exchanged for a refresh token on every request.
     */
    fun authorizationRequest(): AuthorizationRequest =
        AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope("email"), Scope("profile")))
            .requestOfflineAccess(
                WEB_SERVER_CLIENT_ID,
                /* forceCodeForRefreshToken = */ true,
            )
            .build()

    fun client(context: Context): AuthorizationClient = Identity.getAuthorizationClient(context)

    /**
     * Pull the [AuthorizationResult] out of the activity-result intent.
     *
     * @throws ApiException when Google rejected the request.
     */
    @Throws(ApiException::class)
    fun resultFromIntent(context: Context, data: Intent?): AuthorizationResult =
        client(context).getAuthorizationResultFromIntent(data)

    /** Distinguishes user cancel from a real failure (for surfacing an error). */
    fun wasUserCancel(context: Context, data: Intent?): Boolean {
        // A missing intent means the flow ended with no result. It counts as a cancel and is not
        // logged.
        if (data == null) return true
        // Only an ApiException with a status other than CANCELED (the user cancelled) counts as a
        // failure.
        val apiException = runCatching { resultFromIntent(context, data) }
            .exceptionOrNull() as? ApiException
                ?: return true
        if (apiException.statusCode == CommonStatusCodes.CANCELED) return true
        // Only real failures reach the log. Cancels return earlier.
        logFailure(apiException)
        return false
    }

    /**
     * Returns the value of Log.w so the call can be used as an expression.
     */
    fun logFailure(t: Throwable): Int = Log.w(TAG, "Google authorization failed", t)
}
