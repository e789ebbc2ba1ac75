package com.dalsanex.ev_charger.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalsanex.ev_charger.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Deletes the signed-in account through [AuthRepository.deleteAccount]. */
class AccountDeletionViewModel(private val auth: AuthRepository) : ViewModel() {

    private val _state = MutableStateFlow(AccountDeletion.IDLE)
    val state: StateFlow<AccountDeletion> = _state.asStateFlow()

    /** Starts the deletion; ignored while one is running or after it succeeded. */
    fun delete() {
        if (_state.value == AccountDeletion.DELETING || _state.value == AccountDeletion.DELETED) return
        _state.value = AccountDeletion.DELETING
        viewModelScope.launch {
            _state.value = if (auth.deleteAccount().isSuccess) AccountDeletion.DELETED else AccountDeletion.FAILED
        }
    }

    /** Clears a failed deletion. */
    fun dismissError() {
        if (_state.value == AccountDeletion.FAILED) _state.value = AccountDeletion.IDLE
    }
}
