package com.dalsanex.ev_charger.data.model

/** The signed-in user as the session knows it; [emailVerified] comes from the token response. */
data class AuthUser(
    val id: String,
    val username: String,
    val emailVerified: Boolean = false,
)
