/*
 * Serializable wrapper for a session list; a missing sessions field decodes as an empty list.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ActiveSessionsDto(
    val sessions: List<SessionDto> = emptyList(),
)
