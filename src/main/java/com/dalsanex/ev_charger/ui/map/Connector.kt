package com.dalsanex.ev_charger.ui.map

/** A charging connector at a station. */
data class Connector(
    val id: String,
    val type: String,
    val powerLabel: String,
    val speed: ChargeSpeed,
    val status: ConnectorStatus,
    val startedMinAgo: Int? = null,
    val endsInMin: Int? = null,
    /** Operator-provided designator telling apart connectors of the same [type]; null when there is none. */
    val position: String? = null,
    val tariff: ConnectorTariff? = null,
)
