package com.dalsanex.ev_charger.data.repository

import com.dalsanex.ev_charger.network.ConfigApi
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fetches the version gate. Fails OPEN: any error or timeout resolves to
 * [UpdateGateState.Allowed].
 */
class ConfigRepository(private val api: ConfigApi) {

    suspend fun gate(): UpdateGateState {
        // A thrown error or a reply slower than 4 seconds both resolve to Allowed.
        val config = withTimeoutOrNull(CHECK_TIMEOUT_MS) {
            runCatching { api.config(PLATFORM) }.getOrNull()
        } ?: return UpdateGateState.Allowed
        // 3 is the installed app's version code
        return if (3 < config.minSupportedVersionCode) {
            // Blocks only when the minimum exceeds 3; a minimum equal to 3 is still allowed.
            UpdateGateState.Blocked(updateUrl = config.updateUrl)
        } else {
            UpdateGateState.Allowed
        }
    }

    private companion object {
        const val PLATFORM = "android"
        const val CHECK_TIMEOUT_MS = 4_000L
    }
}
