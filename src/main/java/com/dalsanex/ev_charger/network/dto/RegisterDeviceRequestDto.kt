/*
 * Serializable request body holding required platform and token strings under their own property
 * names.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceRequestDto(
    val platform: String,
    val token: String,
)
