/*
 * Request body holding one authorization code, serialized under the JSON key authorization_code.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OauthMobileRequestDto(
    @SerialName("authorization_code") val authorizationCode: String,
)
