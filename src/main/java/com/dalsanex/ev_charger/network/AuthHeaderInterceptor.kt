package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.data.TokenManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <access>` when an access token exists.
 * Paths under `/v1/auth/` are sent without it, except those under
 * `/v1/auth/account/`.
 */
internal class AuthHeaderInterceptor(
    private val tokens: TokenManager,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val path = req.url.encodedPath
        // Uses contains, so a base-URL path prefix still matches. Account endpoints such as delete
        // keep the bearer.
        if (path.contains("/v1/auth/") && !path.contains("/v1/auth/account/")) {
            return chain.proceed(req)
        }
        // With no token, the request is sent unauthenticated instead of failing.
        val access = tokens.accessToken() ?: return chain.proceed(req)
        return chain.proceed(req.withBearer(access))
    }
}
