package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Partial profile update: null fields are left out of the JSON and stay unchanged.
 */
@Serializable
data class UpdateProfileRequestDto(
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val locale: String? = null,
)
