package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.network.dto.CreateReservationRequestDto
import com.dalsanex.ev_charger.network.dto.ReservationsDto
import com.dalsanex.ev_charger.network.dto.SagaAcceptedDto

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit-интерфейс резерваций.
 *
 * • `POST /v1/reservations` — бронь; тип успеха — [SagaAcceptedDto].
 *
 * • `GET /v1/reservations` — список резерваций.
 *
 * • `DELETE /v1/reservations/{id}` — отмена брони; тело ответа не
 *   декодируется, поэтому тип успеха — `Response<Unit>`.
 */
interface ReservationsApi {

    /** Бронь connector'а с Idempotency-Key. */
    @POST("v1/reservations")
    suspend fun reserve(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: CreateReservationRequestDto,
    ): Response<SagaAcceptedDto>

    /** Список резерваций; без Idempotency-Key. */
    @GET("v1/reservations")
    suspend fun reservations(): Response<ReservationsDto>

    /** Отмена брони по id; Idempotency-Key передаёт caller. */
    @DELETE("v1/reservations/{id}")
    suspend fun cancel(
        @Path("id") reservationId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): Response<Unit>

}
