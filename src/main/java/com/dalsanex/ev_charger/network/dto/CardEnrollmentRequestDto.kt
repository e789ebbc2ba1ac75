package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a card enrollment request.
 */
@Serializable
data class CardEnrollmentRequestDto(
    @SerialName("consent_accepted") val consentAccepted: Boolean
)
