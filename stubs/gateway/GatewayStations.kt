package com.dalsanex.ev_charger.stubs.gateway

import com.dalsanex.ev_charger.network.dto.ConnectorDto
import com.dalsanex.ev_charger.network.dto.ConnectorSummaryDto
import com.dalsanex.ev_charger.network.dto.ConnectorTariffDto
import com.dalsanex.ev_charger.network.dto.CoordinateDto
import com.dalsanex.ev_charger.network.dto.StationDetailDto
import com.dalsanex.ev_charger.network.dto.StationMarkerDto

/*
 * The gateway stand-in's station data: a handful of chargers in and around Tbilisi, with their
 * sockets, power, seeded availability and tariffs. Ids are UUIDs, as printed on the chargers' QR
 * codes. Prices are in tetri (minor units of GEL), VAT of 18 % included.
 */

/** Georgian VAT in basis points, included in every price below. */
internal const val VAT_BP = 1800

/** One charger socket of the data set, with its tariff. */
internal class SeedConnector(
    val id: String,
    val stationId: String,
    val ordinal: Int,
    val type: String,
    val kw: Int,
    val baseAvailability: String,
    val perKwhMinor: Long,
    val perMinMinor: Long,
) {
    /** Tariff plan id, one plan per price and current kind. */
    val planId: String get() = "${if (kw >= 50) "dc" else "ac"}-$perKwhMinor-$perMinMinor"

    /** The socket as the gateway shows it, with its live [availability]. */
    fun toDto(availability: String) = ConnectorDto(
        id = id, stationId = stationId, ordinal = ordinal, connectorType = type, maxKw = kw,
        availability = availability, connectorPosition = ('A' + ordinal - 1).toString(),
    )

    /** The socket's tariff row. */
    fun tariff() = ConnectorTariffDto(planId, "GEL", perKwhMinor, perMinMinor, VAT_BP, true)
}

/** One charger with its sockets. */
internal class SeedStation(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val connectors: List<SeedConnector>,
) {

    /** Map marker with a connector summary built from the live availability [avail]. */
    fun toMarker(avail: (SeedConnector) -> String): StationMarkerDto {
        val states = connectors.map(avail)
        return StationMarkerDto(
            id = id, name = name, serial = "TB-${id.takeLast(4)}", location = CoordinateDto(lat, lng),
            connectorSummary = ConnectorSummaryDto(
                connectors.size, connectors.map { it.type }.distinct(), connectors.maxOf { it.kw },
                states.count { it == "available" },
            ),
            availability = when {
                states.all { it == "offline" } -> "offline"
                "available" in states -> "available"
                else -> "occupied"
            },
        )
    }

    /** Full detail with the live availability [avail] of each socket. */
    fun toDetail(avail: (SeedConnector) -> String) = StationDetailDto(
        id = id, name = name, serial = "TB-${id.takeLast(4)}", location = CoordinateDto(lat, lng),
        connectors = connectors.map { it.toDto(avail(it)) },
    )

    /**
     * True when the station is inside [bbox] (west, south, east, north), has a socket of one of
     * [types] (wire codes or app labels, e.g. "CCS2" or "CCS 2"), one of at least [minKw], and
     * matches [availability] ("available": a free socket; else the marker's availability).
     */
    fun matches(
        bbox: List<Double>?,
        types: List<String>,
        minKw: Int?,
        availability: String?,
        avail: (SeedConnector) -> String,
    ): Boolean =
        (bbox == null || lng in bbox[0]..bbox[2] && lat in bbox[1]..bbox[3]) &&
            (types.isEmpty() || connectors.any { c -> types.any { typeKey(it) == typeKey(c.type) } }) &&
            (minKw == null || connectors.any { it.kw >= minKw }) &&
            (availability.isNullOrBlank() || toMarker(avail).let {
                if (availability.equals("available", true)) it.connectorSummary!!.availableCount > 0
                else it.availability.equals(availability, true)
            })
}

/** Socket type without spaces or separators, "CCS" read as "CCS2". */
private fun typeKey(type: String) =
    type.uppercase().filter { it.isLetterOrDigit() }.let { if (it == "CCS") "CCS2" else it }

private fun uuid(n: Int) = "7e1a9c00-0000-4000-8000-%012d".format(n)

/** A socket spec: type, power in kW and seeded availability. */
private class S(val type: String, val kw: Int, val availability: String = "available")

/** Station [n] with sockets [s]; DC sockets cost [dcKwh], AC ones [acKwh] tetri a kWh, all [perMin] a minute. */
private fun station(n: Int, name: String, lat: Double, lng: Double, dcKwh: Long, acKwh: Long, perMin: Long, vararg s: S) =
    SeedStation(uuid(n), name, lat, lng, s.mapIndexed { i, c ->
        val price = if (c.kw >= 50) dcKwh else acKwh
        SeedConnector(uuid(n * 100 + i + 1), uuid(n), i + 1, c.type, c.kw, c.availability, price, perMin)
    })

/** The stand-in's chargers. */
internal val STATIONS: List<SeedStation> = listOf(
    station(1, "Vake Park", 41.7109, 44.7456, 79, 49, 0, S("CCS2", 120), S("CHADEMO", 50), S("TYPE2", 22, "occupied")),
    station(2, "Rustaveli Avenue", 41.7001, 44.7962, 85, 55, 0, S("CCS2", 60, "occupied"), S("TYPE2", 22)),
    station(3, "Saburtalo, Pekini Avenue", 41.7268, 44.7737, 79, 49, 0, S("CCS2", 150), S("CCS2", 150), S("GB/T", 60)),
    station(
        4, "Tbilisi Mall, Digomi", 41.7915, 44.7703, 75, 45, 0,
        S("CCS2", 90), S("TYPE2", 11), S("TYPE2", 11, "preparing"),
    ),
    station(5, "Ortachala", 41.6810, 44.8247, 79, 49, 2, S("TYPE2", 22), S("TYPE1", 7)),
    station(6, "Tbilisi Sea", 41.7560, 44.8205, 79, 49, 0, S("CCS2", 50, "offline"), S("TYPE2", 22, "offline")),
    station(7, "Didube", 41.7474, 44.7765, 69, 45, 0, S("NACS", 250), S("CCS1", 50)),
    station(
        8, "Tbilisi International Airport", 41.6693, 44.9547, 89, 59, 0,
        S("CCS2", 180), S("CHADEMO", 50, "occupied"), S("TYPE2", 22),
    ),
    station(9, "Mtskheta, Aragvi Bridge", 41.8422, 44.7197, 79, 49, 0, S("CCS2", 60), S("TYPE2", 22)),
)
