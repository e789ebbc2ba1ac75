/*
 * Request body that carries one connector ID, serialized under the connector_id key.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartSessionRequestDto(
    @SerialName("connector_id") val connectorId: String,
)
