package com.dalsanex.ev_charger.ui.cards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalsanex.ev_charger.data.repository.BillingRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Readiness gate for the charge-start path. Only the derived [StartCardReadiness] is kept,
 * not the loaded payment methods.
 */
class StartCardGateViewModel(private val billing: BillingRepository) : ViewModel() {
    private val _readiness = MutableStateFlow(StartCardReadiness.NOT_CHECKED)
    val readiness: StateFlow<StartCardReadiness> = _readiness.asStateFlow()

    private var job: Job? = null

    /** Cancels any running check; signed-out users go back to NOT_CHECKED, otherwise payment methods are loaded. */
    fun refresh(signedIn: Boolean = true) {
        // Cancel before either branch so a still-running earlier load, including one from before
        // sign-out, is stopped rather than left to write its result over the newer state.
        job?.cancel()
        if (!signedIn) {
            _readiness.value = StartCardReadiness.NOT_CHECKED
            return
        }
        _readiness.value = StartCardReadiness.LOADING
        job = viewModelScope.launch {
            // A failed load becomes UNAVAILABLE instead of throwing out of the coroutine.
            _readiness.value = billing.paymentMethods().fold(
                onSuccess = StartCardReadiness::from,
                onFailure = { StartCardReadiness.UNAVAILABLE },
            )
        }
    }
}
