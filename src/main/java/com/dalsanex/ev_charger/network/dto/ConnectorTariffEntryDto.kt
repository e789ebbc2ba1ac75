/*
 * Pairs a connector_id read from JSON with an optional tariff, which is null when the field is
 * missing.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectorTariffEntryDto(
    @SerialName("connector_id")
    val connectorId: String,
    val tariff: ConnectorTariffDto? = null
)
