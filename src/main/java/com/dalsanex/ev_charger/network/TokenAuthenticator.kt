package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.data.TokenManager
import com.dalsanex.ev_charger.network.dto.RefreshRequestDto
import com.dalsanex.ev_charger.network.dto.TokenResponseDto
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Converts a 401 into exactly one refresh + single replay; a request that was
 * already refreshed-and-retried once is NOT replayed again (loop guard: it checks
 * the attempt count via [responseCount]).
 *
 * The entire refresh-and-rotate runs under a single lock with a re-read of the
 * stored token, so when a burst of 401s arrives, the FIRST call rotates the token
 * and every caller that queued behind it sees a fresh access token (its request
 * already carries something different from the stored one) and just retries
 * WITHOUT issuing a second refresh. This avoids both duplicate refresh calls and
 * racing token saves.
 */
class TokenAuthenticator(
    private val tokens: TokenManager,
    private val refreshApiProvider: () -> IdentityApi,
) : Authenticator {

    /**
     * One lock per authenticator instance, so concurrent 401s on clients that share it refresh one
     * at a time.
     */
    private val lock = Any()

    /**
     * Returning null makes OkHttp hand the 401 to the caller without replaying the request.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.request.header("Authorization") == null) return null // request carried no credentials
        if (responseCount(response) >= 2) return null // loop guard: already refreshed once

        return synchronized(lock) {
            // The stored token is re-read inside the lock, so callers that queued behind a refresh
            // see the rotated value.
            val stored = tokens.accessToken()
            val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ")

            // Someone else (a concurrent 401) already refreshed: reuse that token.
            if (stored != null && stored != sentToken) {
                return@synchronized response.request.newBuilder().withBearerHeader(stored).build()
            }

            val refreshTokenValue = tokens.refreshToken() ?: return@synchronized null
            val refreshed = runCatching {
                // runBlocking holds the lock and this OkHttp thread until the refresh returns.
                // Thrown exceptions become null.
                runBlocking { refreshApiProvider().refresh(RefreshRequestDto(refreshTokenValue)) }
            }.getOrNull() ?: return@synchronized null
            // A non-2xx refresh response gives up and leaves the stored tokens unchanged.
            if (!refreshed.isSuccessful) return@synchronized null
            val newTokens = refreshed.body() ?: return@synchronized null

            // Saving happens before the lock is released, so waiting callers pass the check above
            // instead of refreshing again.
            runBlocking { tokens.save(newTokens) }
            response.request.newBuilder().withBearerHeader(newTokens.accessToken).build()
        }
    }

    /**
     * Counts the responses in the chain: the first 401 gives 1, and a 401 on the replayed request
     * gives 2.
     */
    private fun responseCount(response: Response): Int {
        var count = 1
        var r: Response? = response
        while (r?.priorResponse != null) {
            count++
            r = r.priorResponse
        }
        return count
    }
}
