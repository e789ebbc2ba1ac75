/*
 * Describes one charging session as read from JSON, mapping snake_case keys to Kotlin properties
 * through kotlinx.serialization. Every property has a default, so a payload that lacks any key
 * still decodes: strings become empty, numbers 0.0, and timestamps, money amounts, error code and
 * stop reason become null.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With energy, power and charge level defaulting to 0.0, a missing value and a reported zero look
 * the same after decoding, while the nullable fields keep absence distinct.
 */
@Serializable
data class SessionDto(
    @SerialName("correlation_id") val correlationId: String = "",
    @SerialName("tx_id") val txId: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("connector_id") val connectorId: String = "",
    @SerialName("state") val state: String = "",
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("energy_kwh") val energyKwh: Double = 0.0,
    @SerialName("power_kw") val powerKw: Double = 0.0,
    @SerialName("soc_percent") val socPercent: Double = 0.0,
    @SerialName("current_cost") val currentCost: MoneyDto? = null,
    @SerialName("tariff_plan_id") val tariffPlanId: String = "",
    @SerialName("funded") val funded: MoneyDto? = null,
    @SerialName("error_code") val errorCode: String? = null,
    @SerialName("stop_reason") val stopReason: String? = null,
    @SerialName("refund_pending") val refundPending: MoneyDto? = null,
    @SerialName("refund_rejected") val refundRejected: MoneyDto? = null
)
