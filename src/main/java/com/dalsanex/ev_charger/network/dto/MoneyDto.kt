package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Monetary amount in the smallest currency unit.
 *
 * @property amountMinor Amount in minor units.
 * @property currency Currency code (e.g. "GEL").
 */
@Serializable
data class MoneyDto(
    @SerialName("amount_minor")
    val amountMinor: Long = 0L,
    val currency: String = "GEL",
)
