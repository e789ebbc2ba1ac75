package com.dalsanex.ev_charger.ui.reservations

/**
 * What the reservation flow is currently doing, if anything.
 * Per-item "working" state is computed from this in [ReservationUiState].
 */
sealed interface ReservationPhase {
    /**
     * Only Reserving and Cancelling make an item working; Idle and Failed leave every item idle.
     */
    data object Idle : ReservationPhase
    data class Reserving(val connectorId: String) : ReservationPhase
    data class Cancelling(val reservationId: String) : ReservationPhase
    /** The last action failed with this [code]. */
    data class Failed(val code: String) : ReservationPhase
}
