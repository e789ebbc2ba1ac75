/*
 * Checks the token rules of TokenManager, AuthRepository and the OkHttp header and authenticator
 * pair against the app's Koin graph and the test gateway. The first test moves isAccessValid
 * through saves with different lifetimes and then a clear. The second test restores a session
 * twice: first over a client aimed at a closed local port, then through the Koin repository that
 * reaches the gateway. The third test builds its own OkHttpClient and counts each time the
 * authenticator asks for the refresh API. It changes the gateway's access-token lifetime and sets
 * it back in finally, so the change does not outlive the test.
 */
package com.dalsanex.ev_charger.auth

import com.dalsanex.ev_charger.data.TokenManager
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.network.AuthHeaderInterceptor
import com.dalsanex.ev_charger.network.IdentityApi
import com.dalsanex.ev_charger.network.TokenAuthenticator
import com.dalsanex.ev_charger.network.dto.TokenResponseDto
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn.Companion.TEST_EMAIL
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn.Companion.TEST_PASSWORD
import com.dalsanex.ev_charger.support.AppTest
import java.net.ServerSocket
import java.util.concurrent.Callable
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.dalsanex.ev_charger.support.*

/**
 * Token validity's 60 s margin, the authenticator's one refresh per burst of 401s, and a restore
 * that keeps the tokens offline.
 */
@RunWith(RobolectricTestRunner::class)
class TokenRulesTest : AppTest() {
    // This is a getter, so every use resolves TokenManager from Koin again instead of holding one
    // instance in a field.
    private val tokens get() = koin<TokenManager>()

    @Test
    fun accessTokenIsValidUntilAMinuteBeforeItsExpiry() = runBlocking {
        // Before any save, the check is false.
        assertFalse(tokens.isAccessValid())
        // A 90 s lifetime ends beyond the 60 s margin, so the token is valid. The 30 s save below
        // falls inside the margin, so the token is already invalid though it has not expired.
        tokens.save(TokenResponseDto("a", "r", expiresIn = 90))
        assertTrue(tokens.isAccessValid())
        tokens.save(TokenResponseDto("a", "r", expiresIn = 30))
        assertFalse(tokens.isAccessValid())
        // clear turns off both the validity check and the hasSession flow.
        tokens.clear()
        assertFalse(tokens.isAccessValid())
        assertFalse(tokens.hasSession.value)
    }

    @Test
    fun restoreKeepsTheTokensOfflineAndClearsThemWhenTheRefreshIsRefused() = runBlocking {
        // expiresIn 0 makes restore need a refresh. The test follows the refresh token "kept" to
        // see whether it survives.
        tokens.save(TokenResponseDto("lapsed", "kept", expiresIn = 0))
        // Binding port 0 and closing the socket at once leaves a local port with nothing
        // listening, so every call from this Retrofit client fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = Retrofit.Builder().baseUrl("http://127.0.0.1:$closedPort/")
            .addConverterFactory(koin<Json>().asConverterFactory("application/json".toMediaType()))
            .build().create(IdentityApi::class.java)
        // With the gateway unreachable, restore still returns a result and leaves the refresh
        // token stored. A connection failure does not sign the rider out.
        assertNotNull(AuthRepository(offline, tokens, koin()).restore())
        assertEquals("kept", tokens.refreshToken())
        // The gateway refuses a refresh token it never issued, and that signs out.
        assertNull(koin<AuthRepository>().restore())
        assertNull(tokens.refreshToken())
    }

    @Test
    fun concurrent401sRefreshOnceAndAFailedRefreshIsNotRepeated() {
        // Incremented inside the authenticator's lambda, so it counts every refresh attempt,
        // failed ones included.
        val refreshes = AtomicInteger()
        // This is the IdentityApi bound under the Koin qualifier "refresh". It is handed over
        // through the lambda so each lookup can be counted.
        val refreshApi = GlobalContext.get().get<IdentityApi>(named("refresh"))
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthHeaderInterceptor(tokens))
            .authenticator(TokenAuthenticator(tokens) { refreshes.incrementAndGet(); refreshApi })
            .build()
        val me = Request.Builder().url(gateway.baseUrl + "v1/users/me").build()
        // Makes a blocking call to v1/users/me and keeps only the status code. use closes the
        // response body.
        fun call() = client.newCall(me).execute().use { it.code }
        // Holds the gateway's usual lifetime so finally can put it back.
        val lifetime = gateway.accessTokenSeconds
        try {
            // Four calls with an expired token: one refresh, all replayed with the new token.
            gateway.accessTokenSeconds = 1
            runBlocking { koin<AuthRepository>().login(TEST_EMAIL, TEST_PASSWORD) }.getOrThrow()
            // Waits 1.2 s so the 1 s access token from this login has lapsed.
            Thread.sleep(1_200)
            // The barrier releases all four threads together, so their 401s overlap. invokeAll
            // waits for every task, and get rethrows any failure from a thread.
            val barrier = CyclicBarrier(4)
            val pool = Executors.newFixedThreadPool(4)
            val codes = pool.invokeAll(List(4) { Callable { barrier.await(); call() } }).map { it.get() }
            pool.shutdown()
            assertEquals(listOf(200, 200, 200, 200), codes)
            // Four 401s in one burst led to a single refresh.
            assertEquals(1, refreshes.get())

            // A refreshed token the gateway still refuses is not refreshed again.
            gateway.accessTokenSeconds = 0
            // With lifetime 0, even the token the refresh returns is expired when it is replayed.
            Thread.sleep(1_200)
            assertEquals(401, call())
            // The count goes from 1 to 2: one refresh, then the replayed 401 is returned, not
            // refreshed again.
            assertEquals(2, refreshes.get())

            // A refresh the gateway refuses gives the 401 back and keeps the stored tokens.
            runBlocking { tokens.save(TokenResponseDto("stale", "revoked", 900)) }
            // "revoked" was never issued, so the refresh is refused. The call ends with its 401,
            // the count reaches 3, and the saved refresh token is still there.
            assertEquals(401, call())
            assertEquals(3, refreshes.get())
            assertEquals("revoked", tokens.refreshToken())
        } finally {
            // Runs even when an assertion fails, so the gateway's lifetime is always reset.
            gateway.accessTokenSeconds = lifetime
        }
    }
}
