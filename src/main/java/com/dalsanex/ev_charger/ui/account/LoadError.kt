package com.dalsanex.ev_charger.ui.account

/** Why the last load failed — [isNetwork] distinguishes the "offline" state from a server error.
 *  [code] is the raw error key. */
data class LoadError(val code: String, val isNetwork: Boolean)
