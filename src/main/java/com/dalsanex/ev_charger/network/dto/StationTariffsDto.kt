package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

/** Per-connector tariffs of one station. */
@Serializable
data class StationTariffsDto(
    val connectors: List<ConnectorTariffEntryDto> = emptyList(),
)
