package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

/** Email and password sign-in. */
@Serializable
data class LoginRequestDto(
    val email: String,
    val password: String,
)
