package com.dalsanex.ev_charger.data.repository

import com.dalsanex.ev_charger.network.ChargingApi
import com.dalsanex.ev_charger.network.ChargingError
import com.dalsanex.ev_charger.network.SessionEvent
import com.dalsanex.ev_charger.network.SessionEventSource
import com.dalsanex.ev_charger.network.decodeErrorCode
import com.dalsanex.ev_charger.network.dto.ReceiptDto
import com.dalsanex.ev_charger.network.dto.SessionCardPaymentDto
import com.dalsanex.ev_charger.network.dto.SessionDto
import com.dalsanex.ev_charger.network.dto.StartSessionRequestDto

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import retrofit2.Response

/**
 * Thin wrapper over [ChargingApi]. Maps an unsuccessful response to
 * `ChargingError.Backend(code)` (decoded from the error body)
 * and an IOException to `ChargingError.Network`; success returns the DTO(s).
 * REST calls run via `withContext(Dispatchers.IO)` so this is network-safe
 * from any dispatcher.
 */
class ChargingRepository(
    private val api: ChargingApi,
    private val sse: SessionEventSource,
) {
    /**
     * The returned correlation id is the key for stop, session, receipt, payments and events.
     */
    suspend fun start(connectorId: String, idempotencyKey: String): Result<String> =
        withContext(Dispatchers.IO) {
            call { api.start(idempotencyKey, StartSessionRequestDto(connectorId)) }.map { it.correlationId }
        }

    suspend fun stop(correlationId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The second argument comes only from the id, so every stop of one session sends the
            // same value, e.g. "abc" gives "stop:abc".
            call { api.stop(correlationId, "stop:$correlationId") }.map { Unit }
        }

    suspend fun session(correlationId: String): Result<SessionDto> =
        withContext(Dispatchers.IO) { call { api.session(correlationId) } }

    /** The currently active sessions. */
    suspend fun activeSessions(): Result<List<SessionDto>> =
        withContext(Dispatchers.IO) { call { api.activeSessions() }.map { it.sessions } }

    /**
     * One page of sessions, optionally filtered by [status] and the [since]/[until] bounds.
     * A blank next cursor is reported as null.
     */
    suspend fun listSessions(
        status: String? = null,
        since: String? = null,
        until: String? = null,
        cursor: String? = null,
        limit: Int = PAGE_SIZE,
    ): Result<SessionPage> =
        withContext(Dispatchers.IO) {
            // A blank cursor becomes null, so callers see a single end-of-list signal.
            call { api.listSessions(status, since, until, cursor, limit) }
                .map { SessionPage(it.sessions, it.nextCursor?.takeIf(String::isNotBlank)) }
        }

    suspend fun receipt(correlationId: String): Result<ReceiptDto> =
        withContext(Dispatchers.IO) { call { api.receipt(correlationId) } }

    /** Card payment records of a session, sequence ascending. */
    suspend fun payments(correlationId: String): Result<List<SessionCardPaymentDto>> =
        withContext(Dispatchers.IO) {
            // sortedBy is stable, so entries with equal sequence keep the server's order.
            call { api.payments(correlationId) }.map { page -> page.payments.sortedBy { it.sequence } }
        }

    /**
     * Not switched to IO and not wrapped in Result; errors arrive through the flow itself.
     */
    fun events(correlationId: String): Flow<SessionEvent> = sse.stream(correlationId)

    private suspend fun <T> call(block: suspend () -> Response<T>): Result<T> {
        return try {
            val response = block()
            val body = response.body()
            // A success status alone isn't enough; the body must also be non-null.
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else if (response.isSuccessful) {
                // Successful but without a body: reported as Unknown rather
                // than as a backend error.
                Result.failure(ChargingError.Unknown)
            } else {
                // "charging.internal" is the fallback code handed to decodeErrorCode, including
                // when there is no error body.
                Result.failure(
                    ChargingError.Backend(
                        decodeErrorCode(response.errorBody()?.string(), "charging.internal"),
                    ),
                )
            }
        } catch (e: IOException) {
            // Must stay ahead of the Exception catch; otherwise network failures would surface as
            // Unknown.
            Result.failure(ChargingError.Network)
        } catch (e: Exception) {
            Result.failure(ChargingError.Unknown)
        }
    }

    private companion object {
        /** Sessions per page. */
        const val PAGE_SIZE = 20
    }
}
