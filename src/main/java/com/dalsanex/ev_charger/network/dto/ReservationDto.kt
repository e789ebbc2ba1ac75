/*
 * Maps a reservation's snake_case JSON keys to properties and keeps the timestamps as raw strings;
 * only created_at may be absent, and then it decodes to null.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReservationDto(
    @SerialName("reservation_id") val reservationId: String,
    @SerialName("connector_id") val connectorId: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("created_at") val createdAt: String? = null,
)
