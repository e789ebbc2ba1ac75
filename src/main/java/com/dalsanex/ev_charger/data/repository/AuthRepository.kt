package com.dalsanex.ev_charger.data.repository

import com.dalsanex.ev_charger.data.SessionManager
import com.dalsanex.ev_charger.data.TokenManager
import com.dalsanex.ev_charger.data.model.AuthUser
import com.dalsanex.ev_charger.network.AuthError
import com.dalsanex.ev_charger.network.IdentityApi
import com.dalsanex.ev_charger.network.dto.LoginRequestDto
import com.dalsanex.ev_charger.network.dto.OauthMobileRequestDto
import com.dalsanex.ev_charger.network.dto.OtpRequestDto
import com.dalsanex.ev_charger.network.dto.OtpVerifyDto
import com.dalsanex.ev_charger.network.dto.RefreshRequestDto
import com.dalsanex.ev_charger.network.dto.TokenResponseDto
import com.dalsanex.ev_charger.network.toResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Talks to the Identity Service and into the shared auth state.
 */
class AuthRepository(
    private val identityApi: IdentityApi,
    private val tokenManager: TokenManager,
    private val sessionManager: SessionManager,
) {
    /** Mirrors [TokenManager.hasSession]. */
    val hasSession: StateFlow<Boolean> = tokenManager.hasSession

    // ── Login ────────────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String): Result<AuthUser> =
        call { identityApi.login(LoginRequestDto(email.trim(), password)) }
            .mapToken(usernameFallback = email.trim())

    suspend fun signInWithGoogle(authorizationCode: String): Result<AuthUser> =
        call { identityApi.oauthGoogleMobile(OauthMobileRequestDto(authorizationCode)) }
            .mapToken(usernameFallback = "Google")

    // ── Phone OTP ────────────────────────────────────────────────────────────

    suspend fun requestCode(phoneE164: String): Result<Unit> =
        call { identityApi.requestOtp(OtpRequestDto(phoneE164)) }

    /**
     * The phone number stands in as the username.
     */
    suspend fun verifyCode(phoneE164: String, code: String): Result<AuthUser> =
        call { identityApi.verifyOtp(OtpVerifyDto(phoneE164, code)) }
            .mapToken(usernameFallback = phoneE164)

    // ── Session lifecycle ────────────────────────────────────────────────────

    /**
     * Restores a persisted session on launch: refreshes the access token if it has lapsed and
     * signs out if the gateway refuses that refresh. Offline, the stored tokens stay, and the
     * first 401 once online refreshes through TokenAuthenticator.
     */
    suspend fun restore(): AuthUser? {
        // With no stored refresh token there is nothing to restore, and nothing is cleared.
        val refresh = tokenManager.refreshToken() ?: return null
        if (!tokenManager.isAccessValid()) {
            val refreshed = call { identityApi.refresh(RefreshRequestDto(refresh)) }
            // A refused refresh signs the user out here; AuthError.Network from call does not.
            if (refreshed.isFailure && refreshed.exceptionOrNull() !is AuthError.Network) {
                clearSession()
                return null
            }
            refreshed.getOrNull()?.let { tokenManager.save(it) }
        }
        // With a valid session the user is treated as authenticated.
        val user = AuthUser(id = "self", username = "")
        sessionManager.setSession(user)
        return user
    }

    /** Permanently deletes the identity account, then clears local session material. */
    suspend fun deleteAccount(): Result<Unit> {
        // Without a refresh token the server is never called.
        val refresh = tokenManager.refreshToken() ?: return Result.failure(AuthError.Unknown)
        // Local tokens and session are cleared only on success; after a failure the user stays
        // signed in.
        return call { identityApi.deleteAccount(RefreshRequestDto(refresh)) }
            .onSuccess { clearSession() }
    }

    /** Drops tokens and the in-memory session. */
    suspend fun clearSession() {
        tokenManager.clear()
        sessionManager.clearSession()
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private suspend fun <T : Any> call(block: suspend () -> Response<T>): Result<T> =
        withContext(Dispatchers.IO) {
            try {
                block().toResult()
            } catch (e: IOException) {
                Result.failure(AuthError.Network)
            } catch (e: Exception) {
                Result.failure(AuthError.Unknown)
            }
        }

    /** Persists the tokens, opens the session, and returns the signed-in user. */
    private suspend fun Result<TokenResponseDto>.mapToken(usernameFallback: String): Result<AuthUser> {
        // On failure the inline getOrElse returns the original error from mapToken, so nothing is
        // saved and no session is opened.
        val token = getOrElse { return Result.failure(it) }
        // Tokens are saved before the session is set, so anything reacting to the session already
        // finds them stored.
        tokenManager.save(token)
        val user = AuthUser(id = "self", username = usernameFallback, emailVerified = token.emailVerified)
        sessionManager.setSession(user)
        return Result.success(user)
    }
}
