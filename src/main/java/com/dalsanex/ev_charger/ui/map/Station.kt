/*
 * Holds one map station and derives its status and pin label from the availability counts and the
 * offline flag.
 */
package com.dalsanex.ev_charger.ui.map

import com.google.android.gms.maps.model.LatLng

data class Station(
    val id: String,
    val name: String,
    val position: LatLng,
    val available: Int,
    val total: Int,
    val maxKw: Int = 0,
    val types: List<String> = emptyList(),
    val offline: Boolean = false,
    val address: String = "",
    val distanceKm: Double? = null,
    val connectors: List<Connector> = emptyList(),
    val serial: String? = null,
) {
    /**
     * Offline is checked first, so an offline station shows OFFLINE even with free connectors.
     * Zero available gives BUSY.
     */
    val status: StationStatus =
        if (offline) StationStatus.OFFLINE
        else if (available > 0) StationStatus.AVAILABLE
        else StationStatus.BUSY

    val pinLabel: String = "$available/$total"
}
