package com.dalsanex.ev_charger.ui.map

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls [ChargingViewModel.reconcile] until the session is terminal or the scope is cancelled:
 * every 3 s while starting, every 5 s otherwise.
 */
internal suspend fun CoroutineScope.reconcilePoller(model: ChargingViewModel, correlationId: String) {
    while (isActive && !model.isTerminal()) {
        // The phase is read fresh on each pass, so the wait becomes 5 s once STARTING ends; a null
        // state also waits 5 s.
        val backoffMs = when (model._state.value?.phase) {
            ChargingPhase.STARTING -> ChargingViewModel.STARTING_POLL_MS
            else -> ChargingViewModel.RECONCILE_POLL_MS
        }
        delay(backoffMs)
        // Checked again after the wait, because the session may have turned terminal meanwhile.
        if (!model.isTerminal()) model.reconcile(correlationId)
    }
}
