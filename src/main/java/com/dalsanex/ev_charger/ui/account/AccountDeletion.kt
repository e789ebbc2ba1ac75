package com.dalsanex.ev_charger.ui.account

/** Progress of an account deletion started from the profile screen. */
enum class AccountDeletion { IDLE, DELETING, DELETED, FAILED }
