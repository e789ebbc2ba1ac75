package com.dalsanex.ev_charger.push

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/** Carries the session id of a tapped notification from MainActivity to MainScreen. */
class NotificationOpen {
    private val pending = MutableStateFlow<String?>(null)

    /** The session a tapped notification asks to open, until it is consumed. */
    val sessionId: StateFlow<String?> = pending.asStateFlow()

    /** Takes the session id from an intent opened from a notification; other intents are ignored. */
    fun offer(intent: Intent?) {
        intent?.getStringExtra(EXTRA_SESSION_ID)?.takeIf { it.isNotBlank() }?.let { pending.value = it }
    }

    /** Yields the pending session id at most once. */
    fun consume(): String? = pending.getAndUpdate { null }

    companion object {
        /** Intent extra holding the session id. */
        const val EXTRA_SESSION_ID = "session_id"
    }
}
