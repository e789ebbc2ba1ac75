package com.dalsanex.ev_charger.ui.scan

/**
 * The charger identity decoded from a scanned QR.
 *
 * [connectorId] is required. [stationId] is optional.
 */
data class ScannedCharger(
    val connectorId: String,
    val stationId: String? = null,
)
