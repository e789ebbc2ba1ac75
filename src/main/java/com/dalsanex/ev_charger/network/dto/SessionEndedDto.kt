package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing keys still decodes.
 */
@Serializable
data class SessionEndedDto(
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("stop_reason") val stopReason: String? = null,
    @SerialName("total_energy_kwh") val totalEnergyKwh: Double = 0.0,
)
