/*
 * Maps the charging-session HTTP calls: active sessions, start and stop, single-session lookup, a
 * cursor-paged history list, and per-session payments and receipts. Start and stop return
 * SagaAcceptedDto, an acceptance reply rather than a finished session.
 */
package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.network.dto.ActiveSessionsDto
import com.dalsanex.ev_charger.network.dto.ReceiptDto
import com.dalsanex.ev_charger.network.dto.SagaAcceptedDto
import com.dalsanex.ev_charger.network.dto.SessionDto
import com.dalsanex.ev_charger.network.dto.SessionPageDto
import com.dalsanex.ev_charger.network.dto.SessionPaymentsDto
import com.dalsanex.ev_charger.network.dto.StartSessionRequestDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Charging-session REST surface. */
interface ChargingApi {

    @GET("v1/sessions/active")
    suspend fun activeSessions(): Response<ActiveSessionsDto>

    /**
     * Keep the same Idempotency-Key across retries of one start.
     */
    @POST("v1/sessions")
    suspend fun start(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: StartSessionRequestDto,
    ): Response<SagaAcceptedDto>

    /**
     * The path id is a correlation id, and stop takes its own idempotency key.
     */
    @POST("v1/sessions/{id}/stop")
    suspend fun stop(
        @Path("id") correlationId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): Response<SagaAcceptedDto>

    @GET("v1/sessions/{id}")
    suspend fun session(@Path("id") id: String): Response<SessionDto>

    /**
     * Every filter defaults to null, and Retrofit leaves out null query parameters, so
     * listSessions() sends a bare GET v1/sessions; pass cursor to fetch later pages.
     */
    @GET("v1/sessions")
    suspend fun listSessions(
        @Query("status") status: String? = null,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int? = null,
    ): Response<SessionPageDto>

    @GET("v1/sessions/{id}/payments")
    suspend fun payments(@Path("id") id: String): Response<SessionPaymentsDto>

    @GET("v1/sessions/{id}/receipt")
    suspend fun receipt(@Path("id") id: String): Response<ReceiptDto>
}
