/*
 * Retrofit suspend calls against v1/users/me: device registration, fetching the user, and a
 * profile update answered with a SagaAcceptedDto. Every call returns a Response, so non-2xx
 * statuses arrive as values rather than as exceptions.
 */
package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.network.dto.RegisterDeviceRequestDto
import com.dalsanex.ev_charger.network.dto.SagaAcceptedDto
import com.dalsanex.ev_charger.network.dto.UpdateProfileRequestDto
import com.dalsanex.ev_charger.network.dto.UserDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface UserApi {
    @POST("v1/users/me/devices")
    suspend fun registerDevice(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: RegisterDeviceRequestDto,
    ): Response<Unit>

    @GET("v1/users/me")
    suspend fun me(): Response<UserDto>

    /**
     * Both POSTs send the caller's string unchanged as the Idempotency-Key header.
     */
    @POST("v1/users/me/profile")
    suspend fun updateProfile(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: UpdateProfileRequestDto,
    ): Response<SagaAcceptedDto>
}
