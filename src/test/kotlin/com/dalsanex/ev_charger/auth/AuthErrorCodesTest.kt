/*
 * Tests how error codes are derived at three levels. decodeErrorCode reads error.code from a JSON
 * body or returns the given fallback. Response.toResult turns a failed HTTP response into
 * AuthError.Backend. AuthRepository maps thrown exceptions to client codes. For the last cases,
 * failingLogin wraps the app's IdentityApi so that only login throws, and a fresh AuthRepository
 * is built around it with its other dependencies from Koin.
 */
package com.dalsanex.ev_charger.auth

import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.network.AuthError
import com.dalsanex.ev_charger.network.IdentityApi
import com.dalsanex.ev_charger.network.decodeErrorCode
import com.dalsanex.ev_charger.network.dto.LoginRequestDto
import com.dalsanex.ev_charger.network.dto.TokenResponseDto
import com.dalsanex.ev_charger.network.toResult
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn.Companion.TEST_EMAIL
import com.dalsanex.ev_charger.support.AppTest
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import com.dalsanex.ev_charger.support.*

/** Error codes: the envelope's code, its fallbacks, and the client codes for failed calls. */
@RunWith(RobolectricTestRunner::class)
class AuthErrorCodesTest : AppTest() {
    /** The app's IdentityApi whose login throws [error]. */
    private fun failingLogin(error: Exception) = object : IdentityApi by koin<IdentityApi>() {
        // Every other IdentityApi method delegates to the Koin instance; only login is replaced.
        override suspend fun login(body: LoginRequestDto): Response<TokenResponseDto> = throw error
    }

    @Test
    fun errorCodesComeFromTheEnvelopeOrFallBack() {
        // The code is found even with extra top-level keys beside the envelope.
        assertEquals("identity.otp_invalid", decodeErrorCode("""{"error":{"code":"identity.otp_invalid"},"x":1}""", "f"))
        // Null, blank, non-JSON and JSON without an error envelope all yield the fallback.
        for (raw in listOf(null, " ", "<html>502</html>", """{"message":"no"}""")) {
            assertEquals("f", decodeErrorCode(raw, "f"))
        }
        val envelope = """{"error":{"code":"identity.rate_limited"}}""".toResponseBody()
        assertEquals(AuthError.Backend("identity.rate_limited"), Response.error<Unit>(429, envelope).toResult().exceptionOrNull())
        // An empty 502 body carries no code, so toResult uses identity.internal.
        assertEquals(AuthError.Backend("identity.internal"), Response.error<Unit>(502, "".toResponseBody()).toResult().exceptionOrNull())
        // A success with a null body still yields Unit for a Unit call.
        assertEquals(Unit, Response.success<Unit>(null).toResult().getOrThrow())

        // Through the repository: the gateway's envelopes, then a failed connection and a bad reply.
        val repo = koin<AuthRepository>()
        runBlocking {
            assertEquals("identity.invalid_credentials", (repo.login(TEST_EMAIL, "wrong").exceptionOrNull() as AuthError).code)
            // The gateway itself rejects "+0123" with its invalid-phone envelope.
            assertEquals("identity.invalid_phone", (repo.requestCode("+0123").exceptionOrNull() as AuthError).code)
            val offline = AuthRepository(failingLogin(IOException("offline")), koin(), koin())
            // A failed connection (IOException) becomes client.network_unavailable.
            assertEquals("client.network_unavailable", (offline.login("a@b.c", "p").exceptionOrNull() as AuthError).code)
            val garbled = AuthRepository(failingLogin(SerializationException("bad")), koin(), koin())
            // An unreadable reply (SerializationException) falls through to client.unknown.
            assertEquals("client.unknown", (garbled.login("a@b.c", "p").exceptionOrNull() as AuthError).code)
        }
    }
}
