package com.dalsanex.ev_charger.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalsanex.ev_charger.data.repository.ConfigRepository
import com.dalsanex.ev_charger.data.repository.UpdateGateState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Holds the app-update gate for [UpdateGate]; checks it on creation and on [recheck]. */
class UpdateGateViewModel(private val config: ConfigRepository) : ViewModel() {

    private val _state = MutableStateFlow<UpdateGateState>(UpdateGateState.Checking)
    val state: StateFlow<UpdateGateState> = _state.asStateFlow()

    init {
        recheck()
    }

    /** Checks the gate again, e.g. after an in-app update finished. */
    fun recheck() {
        viewModelScope.launch { _state.value = config.gate() }
    }
}
