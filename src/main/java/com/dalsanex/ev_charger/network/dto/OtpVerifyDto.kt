/*
 * Serializable pairing of a phone number and code; neither field has a default.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyDto(
    val phone: String,
    val code: String
)
