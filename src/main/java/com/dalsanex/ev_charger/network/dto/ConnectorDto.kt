/*
 * Holds one connector record decoded from snake_case JSON through kotlinx.serialization.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id and connectorType have no default, so decoding fails when either key is absent. Other
 * keys may be omitted, and capabilities stays raw JSON so any shape is accepted.
 */
@Serializable
data class ConnectorDto(
    val id: String,
    @SerialName("station_id") val stationId: String? = null,
    val ordinal: Int = 0,
    @SerialName("connector_type") val connectorType: String,
    @SerialName("max_amps") val maxAmps: Int? = null,
    @SerialName("max_kw") val maxKw: Int? = null,
    val capabilities: JsonElement? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val availability: String? = null,
    @SerialName("connector_position") val connectorPosition: String? = null,
    val status: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null
)
