/*
 * Converts the network station and connector DTOs into the map UI's Station and Connector models,
 * and also provides great-circle distance. Raw connector codes become display labels, maximum kW
 * becomes a speed class and a power label, and availability strings become a ConnectorStatus. The
 * detail path maps each connector first and derives the counts from them. The marker path copies
 * the server's summary counts and supplies no connector list.
 */
package com.dalsanex.ev_charger.data.model

import com.google.android.gms.maps.model.LatLng
import com.dalsanex.ev_charger.network.dto.ConnectorDto
import com.dalsanex.ev_charger.network.dto.StationDetailDto
import com.dalsanex.ev_charger.network.dto.StationMarkerDto
import com.dalsanex.ev_charger.ui.map.ChargeSpeed
import com.dalsanex.ev_charger.ui.map.Connector
import com.dalsanex.ev_charger.ui.map.ConnectorStatus
import com.dalsanex.ev_charger.ui.map.Station
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The speed cutoff is inclusive: 50 kW is FAST and 49 kW is SLOW. A null kW is read as 0, so it is
 * SLOW.
 */
private const val FAST_KW = 50

/** Charge-socket code → the label the app shows (normalizes the CCS/CCS2 alias pair). */
fun connectorTypeLabel(apiType: String): String = when (apiType.uppercase()) {
    "CCS2", "CCS" -> "CCS 2"
    "CCS1" -> "CCS 1"
    "TYPE2" -> "Type 2"
    "TYPE1" -> "Type 1"
    "NACS" -> "NACS"
    "GB/T", "GBT" -> "GB/T"
    "CHADEMO" -> "CHAdeMO"
    else -> apiType
}

private fun speedOf(maxKw: Int?): ChargeSpeed =
    if ((maxKw ?: 0) >= FAST_KW) ChargeSpeed.FAST else ChargeSpeed.SLOW

/**
 * A null, zero or negative kW gives an empty label, while 22 gives "22 kW".
 */
private fun powerLabelOf(maxKw: Int?): String =
    if (maxKw != null && maxKw > 0) "$maxKw kW" else ""

/** Live per-connector state. "available", "preparing" and "offline" map directly;
 *  anything else (or unknown) counts as occupied. */
fun availabilityToStatus(availability: String?): ConnectorStatus =
    when (availability?.lowercase()) {
        "available" -> ConnectorStatus.AVAILABLE
        "preparing" -> ConnectorStatus.PREPARING
        "offline" -> ConnectorStatus.OFFLINE
        else -> ConnectorStatus.OCCUPIED
    }

/** Full detail → Station with its connectors. */
fun StationDetailDto.toStation(): Station {
    // Connectors are ordered by ordinal. Availability is counted from the mapped status, so an
    // unknown availability string counts as occupied rather than available.
    val connectors = this.connectors.sortedBy { it.ordinal }.map { it.toConnector() }
    // The station is offline only when it has at least one connector and every connector reads
    // "offline". An empty connector list gives false.
    return Station(
        id = id,
        name = name,
        position = LatLng(location.lat, location.lng),
        available = connectors.count { it.status == ConnectorStatus.AVAILABLE },
        total = connectors.size,
        maxKw = this.connectors.mapNotNull { it.maxKw }.maxOrNull() ?: 0,
        types = this.connectors.map { connectorTypeLabel(it.connectorType) }.distinct(),
        offline = this.connectors.isNotEmpty() &&
            this.connectors.all { it.availability.equals("offline", ignoreCase = true) },
        connectors = connectors,
    )
}

/**
 * A connector position that is blank or only whitespace becomes null.
 */
private fun ConnectorDto.toConnector(): Connector =
    Connector(
        id = id,
        type = connectorTypeLabel(connectorType),
        powerLabel = powerLabelOf(maxKw),
        speed = speedOf(maxKw),
        status = availabilityToStatus(availability),
        position = connectorPosition?.trim()?.ifEmpty { null },
    )

/** Map-marker → Station shell (no connector list). */
fun StationMarkerDto.toStation(): Station {
    // If the summary is missing, the counts and maxKw fall back to zero and the type list is
    // empty.
    val cs = connectorSummary
    return Station(
        id = id,
        name = name,
        position = LatLng(location.lat, location.lng),
        available = cs?.availableCount ?: 0,
        total = cs?.total ?: 0,
        maxKw = cs?.maxKw ?: 0,
        types = cs?.types.orEmpty(),
        offline = availability.equals("offline", ignoreCase = true),
        serial = serial,
    )
}

/** Great-circle distance in km between two lat/lng points (haversine). */
fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // This is Earth's mean radius in kilometres, so the result is in km.
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val x = sin(dLat / 2).pow(2.0) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2.0)
    // Two points one degree of latitude apart give about 111.2 km.
    return 2 * r * atan2(sqrt(x), sqrt(1 - x))
}
