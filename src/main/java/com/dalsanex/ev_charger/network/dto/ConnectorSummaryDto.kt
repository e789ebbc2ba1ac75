/*
 * Carries a connector summary decoded from JSON with kotlinx.serialization.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the JSON take the zero, empty or null defaults below.
 */
@Serializable
data class ConnectorSummaryDto(
    val total: Int = 0,
    val types: List<String> = emptyList(),
    @SerialName("max_kw") val maxKw: Int? = null,
    @SerialName("available_count") val availableCount: Int = 0,
)
