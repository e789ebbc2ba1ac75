package com.dalsanex.ev_charger.ui.map

import com.dalsanex.ev_charger.data.ChargingStore
import kotlinx.coroutines.flow.update

/**
 * Restore a saved session: recover its correlation id, then reconnect a live session or refetch the
 * receipt of an ended one.
 */
internal suspend fun restoreSession(model: ChargingViewModel, saved: ChargingStore.Active) {
    var correlationId = saved.correlationId
    // A save without a correlation id falls back to the backend's first active session; failing that,
    // leave (unless the session already ended).
    if (correlationId.isBlank()) {
        correlationId = model.repo.activeSessions().getOrNull()?.firstOrNull()?.correlationId.orEmpty()
    }
    if (correlationId.isBlank()) {
        // An ended save never exits here, even with no id to fetch its receipt for.
        if (!saved.ended) model.exit()
        return
    }
    // Written back before connecting or fetching, so an id found by the fallback lookup is kept.
    model.store.setCorrelationId(correlationId)
    // A null state stays null; only an existing state takes the id.
    model._state.update { st -> st?.copy(correlationId = correlationId) }

    if (saved.ended) {
        model.fetchReceipt(correlationId)
    } else {
        model.connect(correlationId)
    }
}
