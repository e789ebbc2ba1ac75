/*
 * Keeps tokens in an encrypted preferences file protected by an AES-256-GCM master key, and
 * mirrors whether an access token exists in the hasSession flow. save stores both tokens and turns
 * the relative expiresIn seconds into an absolute millisecond timestamp, which isAccessValid
 * compares against the clock with a 60-second margin. save and clear move the edits to the IO
 * dispatcher and only then update hasSession.
 */
package com.dalsanex.ev_charger.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dalsanex.ev_charger.network.dto.TokenResponseDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the access and refresh tokens and the absolute access-token expiry in
 * EncryptedSharedPreferences.
 */
class TokenManager(context: Context) {

    private val prefs = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "ev_charger_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Seeded from storage at construction, so a token saved in an earlier run reports a session at
     * once; afterwards only save and clear change it.
     */
    private val _hasSession = MutableStateFlow(accessToken() != null)
    val hasSession: StateFlow<Boolean> = _hasSession.asStateFlow()

    fun accessToken(): String? = prefs.getString(KEY_ACCESS, null)

    fun refreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    /** True when we hold an access token that is not within 60 s of its stored expiry. */
    fun isAccessValid(): Boolean {
        if (accessToken() == null) return false
        val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
        // With expiresAt 1,000,000 the token counts as valid only while now is below 940,000; a
        // missing expiry reads as 0 and so is invalid.
        return System.currentTimeMillis() < expiresAt - 60_000L
    }

    suspend fun save(tokens: TokenResponseDto) = withContext(Dispatchers.IO) {
        prefs.edit()
            .putString(KEY_ACCESS, tokens.accessToken)
            .putString(KEY_REFRESH, tokens.refreshToken)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + tokens.expiresIn * 1000L)
            .apply()
        _hasSession.value = true
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        // Removes tokens and expiry together, so accessToken and refreshToken both return null
        // afterwards.
        prefs.edit().clear().apply()
        _hasSession.value = false
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXPIRES_AT = "access_expires_at"
    }
}
