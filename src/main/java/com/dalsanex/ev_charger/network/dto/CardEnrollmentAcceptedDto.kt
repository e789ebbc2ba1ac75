package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response to a card enrollment request. Every field is optional and falls back to its default when absent.
 */
@Serializable
data class CardEnrollmentAcceptedDto(
    @SerialName("enrollment_id") val enrollmentId: String = "",
    @SerialName("correlation_id") val correlationId: String? = null,
    @SerialName("redirect_url") val redirectUrl: String? = null,
    @SerialName("amount_minor") val amountMinor: Long? = null,
    val currency: String? = null,
)
