package com.dalsanex.ev_charger.ui.reservations

import com.dalsanex.ev_charger.network.dto.ReservationDto

/** UI state for reservations: current holds and the flow's phase. */
data class ReservationUiState(
    val holds: List<ReservationDto> = emptyList(),
    val phase: ReservationPhase = ReservationPhase.Idle,
) {
    /** The active (non-expired) hold for [connectorId] at [nowMs], or null. */
    fun holdFor(connectorId: String, nowMs: Long): ReservationDto? =
        holds.firstOrNull { it.connectorId == connectorId && (expiresAtMs(it) ?: 0L) > nowMs }

    /** True while any action targeting [connectorId] is in flight. */
    fun isWorking(connectorId: String): Boolean = when (val p = phase) {
        is ReservationPhase.Reserving -> p.connectorId == connectorId
        is ReservationPhase.Cancelling -> holds.any {
            // A cancel names a reservation, not a connector, so the connector is found through
            // holds. If that hold is no longer listed, no connector shows as working.
            it.reservationId == p.reservationId && it.connectorId == connectorId
        }
        else -> false
    }
}
