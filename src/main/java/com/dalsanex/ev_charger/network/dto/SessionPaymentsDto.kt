package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

/** Card payments belonging to a session. */
@Serializable
data class SessionPaymentsDto(
    val payments: List<SessionCardPaymentDto> = emptyList(),
)
