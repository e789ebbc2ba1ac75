/*
 * Serializable request body whose refresh token is written under the JSON key refresh_token.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequestDto(
    @SerialName("refresh_token") val refreshToken: String,
)
