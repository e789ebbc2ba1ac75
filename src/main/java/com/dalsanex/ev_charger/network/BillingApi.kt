/*
 * Declares the payment-method endpoints for listing, deleting and defaulting saved methods, plus
 * starting a card enrollment and polling its status by id. Each call returns a raw Retrofit
 * Response, so the caller can read the error body.
 */
package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.network.dto.CardEnrollmentAcceptedDto
import com.dalsanex.ev_charger.network.dto.CardEnrollmentRequestDto
import com.dalsanex.ev_charger.network.dto.CardEnrollmentStatusDto
import com.dalsanex.ev_charger.network.dto.PaymentMethodsDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface BillingApi {

    @GET("v1/payment-methods")
    suspend fun paymentMethods(): Response<PaymentMethodsDto>

    /**
     * Returns Response<Unit>; through toResult, an empty success body becomes Unit.
     */
    @DELETE("v1/payment-methods/{id}")
    suspend fun deletePaymentMethod(@Path("id") id: String): Response<Unit>

    @PUT("v1/payment-methods/{id}/default")
    suspend fun setDefaultPaymentMethod(@Path("id") id: String): Response<Unit>

    /**
     * The Idempotency-Key header marks retries of one enrollment start as the same request, so a
     * retry should reuse the key.
     */
    @POST("v1/payment-methods/automatic-enrollments")
    suspend fun startCardEnrollment(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: CardEnrollmentRequestDto,
    ): Response<CardEnrollmentAcceptedDto>

    @GET("v1/payment-methods/automatic-enrollments/{id}")
    suspend fun cardEnrollment(@Path("id") id: String): Response<CardEnrollmentStatusDto>
}
