/*
 * Describes the JSON payload of a completed charging session, mapping snake_case keys onto Kotlin
 * properties.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills in absent keys instead of failing;
 * the money and text fields then stay null.
 */
@Serializable
data class SessionCompletedDto(
    @SerialName("tx_id") val txId: String = "",
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("total_energy_kwh") val totalEnergyKwh: Double = 0.0,
    @SerialName("total_cost") val totalCost: MoneyDto? = null,
    @SerialName("refund_amount") val refundAmount: MoneyDto? = null,
    @SerialName("idle_fee") val idleFee: MoneyDto? = null,
    @SerialName("stop_reason") val stopReason: String? = null,
)
