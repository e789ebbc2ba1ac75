package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A page of sessions. `nextCursor` is optional and defaults to null.
 */
@Serializable
data class SessionPageDto(
    val sessions: List<SessionDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
