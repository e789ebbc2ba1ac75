/*
 * Request body carrying a single phone number, serialized as the JSON field phone.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequestDto(
    val phone: String,
)
