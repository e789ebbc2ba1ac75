package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Envelope della paginazione a cursore.
@Serializable
data class StationListDto(
    val items: List<StationMarkerDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
