package com.dalsanex.ev_charger.ui.auth

/**
 * The sub-screens of the sign-in flow.
 */
enum class AuthRoute { Landing, Phone, Email }
