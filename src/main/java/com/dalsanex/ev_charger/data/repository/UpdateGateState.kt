package com.dalsanex.ev_charger.data.repository

/**
 * State of the app-update gate.
 */
sealed interface UpdateGateState {
    /**
     * Checking and Allowed carry no data, so each is a single shared instance.
     */
    data object Checking : UpdateGateState
    data object Allowed : UpdateGateState
    /** `updateUrl` may be null when no update link is known. */
    data class Blocked(val updateUrl: String?) : UpdateGateState
}
