/*
 * Each public call switches to Dispatchers.IO, runs the Retrofit call inside guard and turns the
 * Response into a Result. reserve and cancel share status, which ignores any body, while
 * reservations also needs a non-null body. Every failure except cancellation comes back as a
 * value, not a thrown exception.
 */
package com.dalsanex.ev_charger.data.repository

import com.dalsanex.ev_charger.network.ChargingError
import com.dalsanex.ev_charger.network.ReservationsApi
import com.dalsanex.ev_charger.network.decodeErrorCode
import com.dalsanex.ev_charger.network.dto.CreateReservationRequestDto
import com.dalsanex.ev_charger.network.dto.ReservationDto
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Reservation calls mapped onto [Result]: transport failures become [ChargingError.Network],
 * backend rejections become [ChargingError.Backend], anything else [ChargingError.Unknown].
 * The caller supplies the idempotency key for mutations.
 */
class ReservationsRepository(private val api: ReservationsApi) {

    suspend fun reserve(connectorId: String, idempotencyKey: String): Result<Unit> = status {
        api.reserve(idempotencyKey, CreateReservationRequestDto(connectorId))
    }

    suspend fun reservations(): Result<List<ReservationDto>> = withContext(Dispatchers.IO) {
        guard {
            val response = api.reservations()
            val body = response.body()
            when {
                // A successful response with no body, such as an empty 204, is reported as
                // ChargingError.Unknown rather than as an empty list.
                response.isSuccessful && body != null -> Result.success(body.reservations)
                response.isSuccessful -> Result.failure(ChargingError.Unknown)
                else -> Result.failure(backendError(response))
            }
        }
    }

    suspend fun cancel(reservationId: String, idempotencyKey: String): Result<Unit> = status {
        api.cancel(reservationId, idempotencyKey)
    }

    /**
     * Only the status code matters here; the response body is discarded.
     */
    private suspend fun status(block: suspend () -> Response<*>): Result<Unit> = withContext(Dispatchers.IO) {
        guard {
            val response = block()
            if (response.isSuccessful) Result.success(Unit) else Result.failure(backendError(response))
        }
    }

    /**
     * Because guard is inline, its block can call suspend API methods within the caller's
     * coroutine.
     */
    private inline fun <T> guard(block: () -> Result<T>): Result<T> = try {
        block()
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates; otherwise the Exception branch below
        // would turn it into ChargingError.Unknown.
        throw cancellation
    } catch (io: IOException) {
        Result.failure(ChargingError.Network)
    } catch (other: Exception) {
        Result.failure(ChargingError.Unknown)
    }

    /**
     * When there is no error body, null is passed along with the fallback code "infra.internal".
     */
    private fun backendError(response: Response<*>): ChargingError.Backend =
        ChargingError.Backend(decodeErrorCode(response.errorBody()?.string(), "infra.internal"))
}
