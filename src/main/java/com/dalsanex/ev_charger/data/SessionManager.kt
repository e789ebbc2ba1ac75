package com.dalsanex.ev_charger.data

import com.dalsanex.ev_charger.data.model.AuthUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the authenticated user for the UI session in memory only; it is lost on process death.
 */
class SessionManager {

    private val _currentUser = MutableStateFlow<AuthUser?>(null)
    val currentUser: StateFlow<AuthUser?> = _currentUser.asStateFlow()

    /**
     * Reads the current value once. Collect currentUser to react to login or logout.
     */
    val isUserLoggedIn: Boolean get() = _currentUser.value != null

    fun setSession(user: AuthUser) {
        _currentUser.value = user
    }

    fun clearSession() {
        _currentUser.value = null
    }
}
