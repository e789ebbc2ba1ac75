package com.dalsanex.ev_charger.ui.reservations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalsanex.ev_charger.data.repository.ReservationsRepository
import com.dalsanex.ev_charger.network.ChargingError
import com.dalsanex.ev_charger.network.dto.ReservationDto
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reservation lifecycle: reserve / cancel are asynchronous — never assume synchronous success.
 * Every change blocks ONLY its row, shows pending, and polls the reservations list for a bounded
 * period until the outcome shows up.
 */
class ReservationViewModel(
    private val repo: ReservationsRepository,
    private val pollIntervalMs: Long = 2000L,
    private val maxPolls: Int = 12,
) : ViewModel() {

    private val _state = MutableStateFlow(ReservationUiState())
    val state: StateFlow<ReservationUiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // A successful load clears only a Failed phase. A pending Reserving or Cancelling
            // phase stays until its own poll ends.
            repo.reservations().fold(
                onSuccess = { list -> _state.update { it.copy(holds = list, phase = if (it.phase is ReservationPhase.Failed) ReservationPhase.Idle else it.phase) } },
                // Surface the load failure on the phase so the composable can show it; the cached
                // ledger (if any) stays on screen.
                onFailure = { e -> _state.update { it.copy(phase = ReservationPhase.Failed(codeOf(e))) } },
            )
        }
    }

    /** Reserve a connector. Fresh idempotency key; the button goes pending, then we poll to confirm. */
    fun reserve(connectorId: String) {
        // Any Reserving phase blocks a new reserve, whatever its connector, so only one reserve
        // runs at a time.
        if (_state.value.isWorking(connectorId) || _state.value.phase is ReservationPhase.Reserving) return
        // The phase is set before launching, so a second tap in the same frame already sees
        // Reserving and returns.
        _state.update { it.copy(phase = ReservationPhase.Reserving(connectorId)) }
        // A new key on every call means a repeated reserve counts as a new request, unlike cancel.
        val key = UUID.randomUUID().toString()
        viewModelScope.launch {
            repo.reserve(connectorId, key).fold(
                onSuccess = {
                    // Accepted — now watch the ledger until an unexpired reservation shows up for this
                    // connector; an expired hold still listed for it is not the new one.
                    val settled = poll { list -> ReservationUiState(list).holdFor(connectorId, System.currentTimeMillis()) != null }
                    _state.update {
                        it.copy(phase = if (settled) ReservationPhase.Idle else ReservationPhase.Failed(NOT_CONFIRMED))
                    }
                },
                onFailure = { e -> _state.update { it.copy(phase = ReservationPhase.Failed(codeOf(e))) } },
            )
        }
    }

    /** Cancel a hold. Same key on retry; the row stays pending until our hold leaves the ledger. */
    fun cancel(hold: ReservationDto) {
        // A pending reserve blocks it too: the single phase would lose that reserve's state.
        if (_state.value.isWorking(hold.connectorId) || _state.value.phase is ReservationPhase.Reserving) return
        _state.update { it.copy(phase = ReservationPhase.Cancelling(hold.reservationId)) }
        viewModelScope.launch {
            repo.cancel(hold.reservationId, cancelKey(hold.reservationId)).fold(
                onSuccess = {
                    val settled = poll { list -> list.none { it.reservationId == hold.reservationId } }
                    _state.update {
                        it.copy(phase = if (settled) ReservationPhase.Idle else ReservationPhase.Failed(CANCEL_NOT_CONFIRMED))
                    }
                },
                onFailure = { e -> _state.update { it.copy(phase = ReservationPhase.Failed(codeOf(e))) } },
            )
        }
    }

    /**
     * Poll the ledger until [settled] holds or the bounded attempts run out. Each fetched list is
     * published so the ledger stays fresh; failed fetches are skipped. Returns whether the predicate
     * was satisfied — a soft signal: the request was already accepted, so "not confirmed yet" is
     * reported rather than treated as a failure of the intent.
     */
    private suspend fun poll(settled: (List<ReservationDto>) -> Boolean): Boolean {
        repeat(maxPolls) {
            // The delay comes before each fetch, so the first check happens one interval after
            // acceptance. The defaults give at most 12 × 2000 ms = 24 s of waiting, plus fetch
            // time.
            delay(pollIntervalMs)
            // A failed fetch still uses up one of the maxPolls attempts.
            val list = repo.reservations().getOrNull() ?: return@repeat
            // The list is published before the check, so the last fetched ledger stays on screen
            // even when polling gives up.
            _state.update { s -> s.copy(holds = list) }
            if (settled(list)) return true
        }
        return false
    }

    /**
     * Any error that is not a ChargingError becomes "client.unknown".
     */
    private fun codeOf(e: Throwable): String = (e as? ChargingError)?.code ?: "client.unknown"

    companion object {
        /** Failure codes used when polling never confirmed the change. */
        const val NOT_CONFIRMED = "reservations.not_confirmed"
        const val CANCEL_NOT_CONFIRMED = "reservations.cancel_not_confirmed"

        /** Stable per-hold cancel key: a retry targets the same hold and so reuses the same key. */
        fun cancelKey(reservationId: String): String = "cancel-reservation:$reservationId"
    }
}
