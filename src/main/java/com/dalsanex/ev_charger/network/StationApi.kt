/*
 * Declares Retrofit suspend GET calls for station lists, station detail, tariffs and connectors;
 * each returns the raw Response, so callers must check the HTTP status and a possibly null body
 * themselves.
 */
package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.network.dto.ConnectorDto
import com.dalsanex.ev_charger.network.dto.StationDetailDto
import com.dalsanex.ev_charger.network.dto.StationListDto
import com.dalsanex.ev_charger.network.dto.StationTariffsDto
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface StationApi {
    /**
     * Every filter defaults to null, and Retrofit leaves out null query parameters, so a bare call
     * sends no filters or paging.
     */
    @GET("v1/stations")
    suspend fun stations(
        @Query("bbox") bboxWsen: String? = null,
        @Query("connector_types") connectorTypes: String? = null,
        @Query("power") minPowerKw: Int? = null,
        @Query("availability") availability: String? = null,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int? = null,
    ): Response<StationListDto>

    /**
     * Retrofit URL-encodes the id into the {id} path segment.
     */
    @GET("v1/stations/{id}")
    suspend fun station(@Path("id") id: String): Response<StationDetailDto>

    @GET("v1/stations/{id}/tariffs")
    suspend fun stationTariffs(@Path("id") id: String): Response<StationTariffsDto>

    @GET("v1/connectors/{id}")
    suspend fun connector(@Path("id") id: String): Response<ConnectorDto>
}
