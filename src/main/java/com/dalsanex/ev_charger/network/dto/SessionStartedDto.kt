/*
 * Holds a started session's fields, read from snake_case JSON keys through kotlinx.serialization.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys still decode; only startedAt may be null.
 */
@Serializable
data class SessionStartedDto(
    @SerialName("tx_id") val txId: String = "",
    @SerialName("connector_id") val connectorId: String = "",
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("tariff_plan_id") val tariffPlanId: String = "",
)
