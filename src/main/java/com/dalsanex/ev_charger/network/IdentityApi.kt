/*
 * Declares the identity calls for OTP, password and Google mobile sign-in, token refresh and
 * account deletion. Sign-in and refresh calls return TokenResponseDto.
 */
package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.network.dto.LoginRequestDto
import com.dalsanex.ev_charger.network.dto.OauthMobileRequestDto
import com.dalsanex.ev_charger.network.dto.OtpRequestDto
import com.dalsanex.ev_charger.network.dto.OtpVerifyDto
import com.dalsanex.ev_charger.network.dto.RefreshRequestDto
import com.dalsanex.ev_charger.network.dto.TokenResponseDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Identity-service surface; every endpoint path here begins with `v1/`.
 */
interface IdentityApi {

    /**
     * Paths under /v1/auth/ skip AuthHeaderInterceptor, so refresh goes out without an
     * Authorization header.
     */
    @POST("v1/auth/token/refresh")
    suspend fun refresh(@Body body: RefreshRequestDto): Response<TokenResponseDto>

    @POST("v1/auth/otp/request")
    suspend fun requestOtp(@Body body: OtpRequestDto): Response<Unit>

    @POST("v1/auth/otp/verify")
    suspend fun verifyOtp(@Body body: OtpVerifyDto): Response<TokenResponseDto>

    @POST("v1/auth/login")
    suspend fun login(@Body body: LoginRequestDto): Response<TokenResponseDto>

    @POST("v1/auth/oauth/google/mobile")
    suspend fun oauthGoogleMobile(@Body body: OauthMobileRequestDto): Response<TokenResponseDto>

    /**
     * This path lies under /v1/auth/account/, so the interceptor does attach the bearer token
     * here, alongside a RefreshRequestDto body.
     */
    @POST("v1/auth/account/delete")
    suspend fun deleteAccount(@Body body: RefreshRequestDto): Response<Unit>
}
