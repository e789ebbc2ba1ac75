package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pricing integers — amounts in minor currency units, VAT in basis points.
 */
@Serializable
data class ConnectorTariffDto(
    @SerialName("plan_id") val planId: String = "",
    val currency: String = "GEL",
    @SerialName("per_kwh_minor") val perKwhMinor: Long = 0L,
    @SerialName("per_min_minor") val perMinMinor: Long = 0L,
    @SerialName("vat_rate_bp") val vatRateBp: Int = 0,
    @SerialName("vat_inclusive") val vatInclusive: Boolean = true,
)
