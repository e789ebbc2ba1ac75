package com.dalsanex.ev_charger.ui.cards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalsanex.ev_charger.data.repository.BillingRepository
import com.dalsanex.ev_charger.network.BillingError
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the Cards screen: the saved-card list, card enrollment, default switching, and removal.
 */
class CardsViewModel(
    private val repo: BillingRepository,
    private val reconciler: CardEnrollmentReconciler = CardEnrollmentReconciler(),
) : ViewModel() {

    private val _state = MutableStateFlow(CardsUiState())
    val state: StateFlow<CardsUiState> = _state.asStateFlow()

    /** The in-flight attempt's key, reused by a retry so it replays the same intent; cleared once
     *  the enrollment reaches a terminal result. */
    private var pendingKey: String? = null

    /** The enrollment currently being confirmed/polled, so a recheck/retry targets the same attempt. */
    private var acceptedEnrollmentId: String? = null

    /**
     * Kept from the start response as a fallback for the Succeeded amount and currency.
     */
    private var acceptedAmountMinor: Long? = null
    private var acceptedCurrency: String? = null

    /** The enrollment whose hosted bank page has been opened, so it is opened only once per attempt
     *  and a return to the app can be matched to it. */
    private var launchedEnrollmentId: String? = null

    /** The single in-flight enrollment job; cancelled before a new one starts so two never race. */
    private var flowJob: Job? = null

    init {
        load()
    }

    fun load() {
        _state.update { it.copy(loading = true, loadErrorCode = null) }
        viewModelScope.launch {
            reloadCards(surfaceFailure = true)
            _state.update { it.copy(loading = false) }
        }
    }

    /**
     * With surfaceFailure false, a failed refresh keeps the current list and sets no loadError.
     */
    private suspend fun reloadCards(surfaceFailure: Boolean) {
        repo.paymentMethods().fold(
            onSuccess = { list -> _state.update { it.copy(cards = list, loadErrorCode = null) } },
            onFailure = { e ->
                if (surfaceFailure) {
                    _state.update { it.copy(loadErrorCode = codeOf(e)) }
                }
            },
        )
    }

    fun addCard() {
        // Ignored while an enrollment step is running, so a double tap cannot start a second
        // attempt.
        if (_state.value.phase.isBusy) return
        // The key survives a failed start or an Unresolved result, so the next attempt replays the
        // same key; it is replaced only after discardIntent clears it.
        val key = pendingKey ?: UUID.randomUUID().toString().also { pendingKey = it }
        flowJob?.cancel()
        flowJob = viewModelScope.launch { submit(key) }
    }

    private suspend fun submit(key: String) {
        _state.update { it.copy(phase = CardEnrollmentPhase.Submitting, actionErrorCode = null) }
        repo.startCardEnrollment(key).fold(
            onSuccess = { dto ->
                acceptedEnrollmentId = dto.enrollmentId
                acceptedAmountMinor = dto.amountMinor
                acceptedCurrency = dto.currency
                val redirect = dto.redirectUrl?.takeIf { it.isNotBlank() }
                if (redirect != null) {
                    _state.update {
                        it.copy(
                            phase = CardEnrollmentPhase.Authorizing(
                                enrollmentId = dto.enrollmentId,
                                redirectUrl = redirect,
                                amountMinor = dto.amountMinor,
                                currency = dto.currency,
                            ),
                        )
                    }
                } else {
                    // With no usable redirect, the Authorizing step is skipped and the status is
                    // confirmed directly.
                    confirm(dto.enrollmentId)
                }
            },
            onFailure = { e ->
                _state.update { it.copy(phase = CardEnrollmentPhase.Failed(codeOf(e))) }
            },
        )
    }

    /** Whether the hosted bank page for [enrollmentId] still needs to be opened. */
    fun needsBankPage(enrollmentId: String): Boolean = launchedEnrollmentId != enrollmentId

    /** Records that the hosted bank page for [enrollmentId] was opened, so a later return to the
     *  app can be matched to this attempt. */
    fun bankPageOpened(enrollmentId: String) {
        launchedEnrollmentId = enrollmentId
    }

    /** Called when the user comes back from the bank page; confirms the enrollment being authorized. */
    fun onReturnedFromBank() {
        val authorizing = _state.value.phase as? CardEnrollmentPhase.Authorizing ?: return
        // Confirms only once the page for this same enrollment was opened or marked as failed to
        // open; a stale or unrelated return does nothing.
        if (launchedEnrollmentId != authorizing.enrollmentId) return
        flowJob?.cancel()
        flowJob = viewModelScope.launch { confirm(authorizing.enrollmentId) }
    }

    /** The hosted page could not be opened: check the enrollment's status right away instead of
     *  waiting for a return from the bank. */
    fun bankPageFailedToOpen(enrollmentId: String) {
        // Marks the attempt as launched so the match check in onReturnedFromBank passes and the
        // status is read right away.
        launchedEnrollmentId = enrollmentId
        onReturnedFromBank()
    }

    /** Recheck the in-flight enrollment (e.g. after an unresolved result). */
    fun recheck() {
        val id = acceptedEnrollmentId
        // Ignored while busy or when no enrollment has been accepted yet.
        if (!_state.value.phase.isBusy && id != null) {
            flowJob?.cancel()
            flowJob = viewModelScope.launch { confirm(id) }
        }
    }

    /** Dismiss a terminal result, returning the screen to its idle state. */
    fun dismissResult() {
        // A running step cannot be dismissed; only settled phases return to Idle.
        if (!_state.value.phase.isBusy) {
            _state.update { it.copy(phase = CardEnrollmentPhase.Idle) }
        }
    }

    private suspend fun confirm(enrollmentId: String) {
        _state.update { it.copy(phase = CardEnrollmentPhase.Confirming) }
        when (val outcome = reconciler.reconcile(enrollmentId) { id -> repo.cardEnrollment(id) }) {
            is CardEnrollmentOutcome.Succeeded -> {
                // Refresh the list so the newly-verified card appears.
                reloadCards(surfaceFailure = false)
                _state.update {
                    it.copy(
                        phase = CardEnrollmentPhase.Succeeded(
                            amountMinor = outcome.status.amountMinor ?: acceptedAmountMinor,
                            currency = outcome.status.currency ?: acceptedCurrency,
                        ),
                    )
                }
                // Cleared after a terminal result, so the next addCard mints a fresh key and
                // needsBankPage is true again.
                discardIntent()
            }
            is CardEnrollmentOutcome.Failed -> {
                _state.update {
                    it.copy(
                        phase = CardEnrollmentPhase.Failed(
                            code = outcome.status.failureCode?.takeIf { c -> c.isNotBlank() },
                        ),
                    )
                }
                discardIntent()
            }
            is CardEnrollmentOutcome.Unresolved -> {
                // Keep the intent so Retry replays the same key / Recheck re-reads the status.
                _state.update { it.copy(phase = CardEnrollmentPhase.Unresolved) }
            }
        }
    }

    private fun discardIntent() {
        pendingKey = null
        acceptedEnrollmentId = null
        acceptedAmountMinor = null
        acceptedCurrency = null
        launchedEnrollmentId = null
    }

    fun setDefault(id: String) {
        perform(id) { repo.setDefaultPaymentMethod(id) }
    }

    fun remove(id: String) {
        perform(id) { repo.deletePaymentMethod(id) }
    }

    /** Runs a per-card mutation and refreshes the list, guarding against concurrent actions. */
    private fun perform(cardId: String, work: suspend () -> Result<Unit>) {
        // Only one card mutation runs at a time; a second request is dropped, not queued.
        if (_state.value.busyCardId != null) return
        _state.update { it.copy(busyCardId = cardId, actionErrorCode = null) }
        viewModelScope.launch {
            work().fold(
                onSuccess = { reloadCards(surfaceFailure = false) },
                onFailure = { e -> _state.update { it.copy(actionErrorCode = codeOf(e)) } },
            )
            // Cleared on success and on failure, so the cards are always unlocked after the call.
            _state.update { it.copy(busyCardId = null) }
        }
    }

    /**
     * Any error that is not a BillingError is reported as "client.unknown".
     */
    private fun codeOf(t: Throwable): String = (t as? BillingError)?.code ?: "client.unknown"
}
