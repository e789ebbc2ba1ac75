/*
 * Holds a charging-session receipt decoded with kotlinx.serialization, mapping the snake_case JSON
 * keys to properties.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding does not fail on missing keys: money amounts become
 * null and energy becomes 0.0.
 */
@Serializable
data class ReceiptDto(
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("rs_ge_id") val rsGeId: String = "",
    val total: MoneyDto? = null,
    @SerialName("energy_charge") val energyCharge: MoneyDto? = null,
    @SerialName("idle_fee") val idleFee: MoneyDto? = null,
    val vat: MoneyDto? = null,
    @SerialName("energy_kwh") val energyKwh: Double = 0.0,
    @SerialName("issued_at") val issuedAt: String? = null,
    @SerialName("pdf_url") val pdfUrl: String = "",
)
