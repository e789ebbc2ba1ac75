package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** SessionSample envelope. All telemetry fields default to 0 / null when absent. */
@Serializable
data class SessionSampleDto(
    @SerialName("energy_kwh") val energyKwh: Double = 0.0,
    @SerialName("power_kw") val powerKw: Double = 0.0,
    @SerialName("soc_percent") val socPercent: Double = 0.0,
    @SerialName("current_cost") val currentCost: MoneyDto? = null,
    @SerialName("funded_minor") val fundedMinor: Long? = null,
    @SerialName("funded_currency") val fundedCurrency: String? = null,
)
