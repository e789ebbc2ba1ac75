package com.dalsanex.ev_charger.ui.map

import com.dalsanex.ev_charger.network.SessionEvent

import kotlinx.coroutines.flow.FlowCollector

/** Collects session events for `connect`, forwarding each to [ChargingViewModel.onEvent]. */
internal class ConnectEventCollector(
    private val model: ChargingViewModel,
    private val correlationId: String,
) : FlowCollector<SessionEvent> {
    /**
     * Each event is forwarded with the correlation id fixed at construction, not any later one.
     */
    override suspend fun emit(value: SessionEvent) {
        model.onEvent(correlationId, value)
    }
}
