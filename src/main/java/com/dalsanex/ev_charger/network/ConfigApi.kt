/*
 * Fetches the mobile config for one platform; because it returns the bare DTO, Retrofit throws on
 * non-2xx replies.
 */
package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.network.dto.AppConfigDto
import retrofit2.http.GET
import retrofit2.http.Query

/** Mobile-config surface. */
interface ConfigApi {
    @GET("v1/config")
    suspend fun config(@Query("platform") platform: String): AppConfigDto
}
