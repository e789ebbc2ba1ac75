/*
 * Serializable wrapper for a reservation list; if the reservations key is absent, it decodes as an
 * empty list.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReservationsDto(
    val reservations: List<ReservationDto> = emptyList(),
)
