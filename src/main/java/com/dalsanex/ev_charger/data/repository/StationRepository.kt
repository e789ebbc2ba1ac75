package com.dalsanex.ev_charger.data.repository

import com.google.android.gms.maps.model.LatLngBounds
import com.dalsanex.ev_charger.data.model.connectorTypeLabel
import com.dalsanex.ev_charger.data.model.toStation
import com.dalsanex.ev_charger.network.StationApi
import com.dalsanex.ev_charger.network.StationError
import com.dalsanex.ev_charger.network.decodeErrorCode
import com.dalsanex.ev_charger.ui.map.ConnectorTariff
import com.dalsanex.ev_charger.ui.map.Station
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Reads the charger network from the backend station API.
 *
 * List fetches page through the opaque `nextCursor` (200/page, bounded), converting each wire
 * station via [toStation]. Raw `IOException`/`Exception` are mapped to typed [StationError]s.
 *
 * [connectorSite] resolves a raw connector id to its backend `(stationId, connectorId)` site,
 * together with the station name.
 */
class StationRepository(private val api: StationApi) {

    /**
     * Stations inside the visible region, converted to UI [Station]s. Bounded to [MAX_PAGES] pages.
     *
     * An **empty list is returned as [Result.success]**, never an error. Only a real
     * transport/backend failure surfaces as [Result.failure].
     */
    suspend fun stationsInBounds(
        bounds: LatLngBounds,
        filters: StationFilters = StationFilters(),
    ): Result<List<Station>> = withContext(Dispatchers.IO) {
        val collected = mutableListOf<Station>()
        var cursor: String? = null
        var page = 0
        try {
            do {
                val response = api.stations(
                    bboxWsen = bounds.toBboxParam(),
                    connectorTypes = filters.connectorTypes.takeIf { it.isNotEmpty() }?.joinToString(","),
                    minPowerKw = filters.minPowerKw,
                    availability = filters.availability,
                    cursor = cursor,
                    limit = PAGE_SIZE,
                )
                if (!response.isSuccessful) {
                    // A failure on any page discards the pages already collected. There are no
                    // partial results.
                    return@withContext Result.failure(response.toStationError())
                }
                // A 2xx response with no body counts as Unknown.
                val body = response.body() ?: return@withContext Result.failure(StationError.Unknown)
                collected += body.items.map { it.toStation() }
                cursor = body.nextCursor
                page += 1
            } while (!cursor.isNullOrBlank() && page < MAX_PAGES)
            Result.success(collected)
        } catch (e: IOException) {
            Result.failure(StationError.Network)
        } catch (e: Exception) {
            Result.failure(StationError.Unknown)
        }
    }

    /**
     * Every station, no viewport. Same bounded paging as [stationsInBounds] (no bbox).
     * An empty result is still [Result.success]; only a real failure is a [Result.failure].
     */
    suspend fun allStations(filters: StationFilters = StationFilters()): Result<List<Station>> = withContext(Dispatchers.IO) {
        val collected = mutableListOf<Station>()
        var cursor: String? = null
        var page = 0
        try {
            do {
                val response = api.stations(
                    connectorTypes = filters.connectorTypes.takeIf { it.isNotEmpty() }?.joinToString(","),
                    minPowerKw = filters.minPowerKw,
                    availability = filters.availability,
                    cursor = cursor,
                    limit = PAGE_SIZE,
                )
                // Same paging rules as stationsInBounds, without a bbox parameter.
                if (!response.isSuccessful) return@withContext Result.failure(response.toStationError())
                val body = response.body() ?: return@withContext Result.failure(StationError.Unknown)
                collected += body.items.map { it.toStation() }
                cursor = body.nextCursor
                page += 1
            } while (!cursor.isNullOrBlank() && page < MAX_PAGES)
            Result.success(collected)
        } catch (e: IOException) {
            Result.failure(StationError.Network)
        } catch (e: Exception) {
            Result.failure(StationError.Unknown)
        }
    }

    /** The station detail, with per-connector tariffs joined in. Tariffs are a best-effort
     *  secondary fetch — a missing/failed tariff list degrades to "no price" rather than failing
     *  the whole detail sheet. */
    suspend fun stationDetail(id: String): Result<Station> = withContext(Dispatchers.IO) {
        // The tariff call runs alongside the detail call. connectorTariffs catches its own
        // exceptions, so await() does not throw here. withContext still waits for this child to
        // finish, even when the detail call returns early.
        val tariffs = async { connectorTariffs(id) }
        try {
            val response = api.station(id)
            if (!response.isSuccessful) return@withContext Result.failure(response.toStationError())
            val body = response.body() ?: return@withContext Result.failure(StationError.Unknown)
            val tariffByConnector = tariffs.await()
            val station = body.toStation()
            Result.success(
                station.copy(
                    connectors = station.connectors.map { c -> c.copy(tariff = tariffByConnector[c.id]) },
                ),
            )
        } catch (e: IOException) {
            Result.failure(StationError.Network)
        } catch (e: Exception) {
            Result.failure(StationError.Unknown)
        }
    }

    /** connector id → tariff, from the station's tariff rows; empty on any failure. */
    private suspend fun connectorTariffs(stationId: String): Map<String, ConnectorTariff> = try {
        val response = api.stationTariffs(stationId)
        // A non-2xx response or a null body gives an empty map. Rows with a null tariff are
        // dropped. If a connector id repeats, toMap keeps the last row.
        response.body()?.takeIf { response.isSuccessful }?.connectors.orEmpty()
            .mapNotNull { row -> row.tariff?.let { row.connectorId to ConnectorTariff(it.perKwhMinor, it.perMinMinor, it.currency) } }
            .toMap()
    } catch (_: Exception) {
        emptyMap()
    }

    /**
     * Resolves a charger connector id to its backend [ConnectorSite], memoized.
     *
     * The station *name* is fetched separately via the station detail call and memoized per
     * station id; if that lookup fails, the whole resolution fails.
     */
    suspend fun connectorSite(connectorId: String): Result<ConnectorSite> = withContext(Dispatchers.IO) {
        // A cache hit skips both network calls. Failures are never stored, so a failed id is
        // fetched again on the next call.
        connectorSites[connectorId]?.let { return@withContext Result.success(it) }
        try {
            val response = api.connector(connectorId)
            if (!response.isSuccessful) return@withContext Result.failure(response.toStationError())
            val body = response.body() ?: return@withContext Result.failure(StationError.Unknown)
            // A connector with no station id cannot be resolved.
            val stationId = body.stationId ?: return@withContext Result.failure(StationError.Unknown)
            // Connectors on the same station share this name entry. Two concurrent misses may both
            // fetch the name; the later write wins with the same kind of value.
            val stationName = stationNames[stationId] ?: run {
                val station = api.station(stationId)
                if (!station.isSuccessful) return@withContext Result.failure(station.toStationError())
                val detail = station.body() ?: return@withContext Result.failure(StationError.Unknown)
                // The name is stored only after a successful detail fetch.
                detail.name.also { fetched -> stationNames[stationId] = fetched }
            }
            val site = ConnectorSite(
                connectorId = connectorId,
                stationId = stationId,
                stationName = stationName,
                connectorType = connectorTypeLabel(body.connectorType),
                powerLabel = body.maxKw?.takeIf { it > 0 }?.let { "$it kW" }.orEmpty(),
            )
            // The site is stored only once the connector and name lookups have both succeeded.
            connectorSites[connectorId] = site
            Result.success(site)
        } catch (e: IOException) {
            Result.failure(StationError.Network)
        } catch (e: Exception) {
            Result.failure(StationError.Unknown)
        }
    }

    /** Station names by id, memoized for site resolution. */
    private val stationNames = ConcurrentHashMap<String, String>()

    /** Maps a non-2xx response to a typed [StationError.Backend], decoding the error code from
     *  the error body with `infra.internal` as fallback. */
    private fun Response<*>.toStationError(): StationError {
        // The error body is read once here, which consumes its stream.
        val raw = errorBody()?.string()
        return StationError.Backend(decodeErrorCode(raw, fallback = "infra.internal"))
    }

    private companion object {
        // Page size and page bound for the cursor-paged station fetches.
        const val PAGE_SIZE = 200
        const val MAX_PAGES = 20
    }

    // In-memory connector-site memo: a re-presented connector is resolved without a re-fetch.
    private val connectorSites = ConcurrentHashMap<String, ConnectorSite>()
}

/**
 * Longitude comes before latitude, southwest then northeast: bounds from (lat 1, lon 2) to (lat 3,
 * lon 4) give "2,1,4,3".
 */
private fun LatLngBounds.toBboxParam(): String =
    "${southwest.longitude},${southwest.latitude},${northeast.longitude},${northeast.latitude}"
