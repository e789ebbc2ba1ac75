package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * State of a card enrollment: "ready" or "failed" are final, anything else is still pending.
 */
@Serializable
data class CardEnrollmentStatusDto(
    val state: String = "",
    @SerialName("amount_minor") val amountMinor: Long? = null,
    val currency: String? = null,
    @SerialName("failure_code") val failureCode: String? = null,
)
