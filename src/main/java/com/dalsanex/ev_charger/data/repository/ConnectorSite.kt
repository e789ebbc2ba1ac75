package com.dalsanex.ev_charger.data.repository

/** A connector resolved to its station. */
data class ConnectorSite(
    val connectorId: String,
    val stationId: String,
    val stationName: String,
    val connectorType: String,
    val powerLabel: String,
)
