/*
 * Carries a single connector id, serialized under the JSON key connector_id.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateReservationRequestDto(
    @SerialName("connector_id")
    val connectorId: String
)
