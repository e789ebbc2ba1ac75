package com.dalsanex.ev_charger.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.UserRepository
import com.dalsanex.ev_charger.network.ProfileError
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(private val repo: UserRepository) : ViewModel() {

    /** Names and idempotency key of the pending save — a retry with the same
     *  names reuses the key; edited names get a fresh key. */
    private var nameIntent: Pair<Pair<String, String>, String>? = null

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    init {
        load()
    }

    /** Initial load / retry. Stale data stays visible on a refresh failure. */
    fun load() {
        _state.update { it.copy(loading = true, loadError = null) }
        viewModelScope.launch {
            repo.me()
                .onSuccess { user -> _state.update { it.copy(user = user, loading = false, loadError = null) } }
                .onFailure { e -> _state.update { it.copy(loading = false, loadError = loadErrorOf(e)) } }
        }
    }

    /**
     * Validates the trimmed names, then saves only the fields that actually
     * changed. Returns `true` when client validation passed.
     */
    fun saveName(firstName: String, lastName: String): Boolean {
        val first = firstName.trim()
        val last = lastName.trim()
        val errors = validateName(first, last)
        // Written even when empty, so errors from an earlier attempt are cleared.
        _state.update { it.copy(nameErrors = errors) }
        if (errors.isNotEmpty()) return false
        val current = _state.value.user
        // Only the changed field(s) are sent; an unchanged one is passed as null.
        val changedFirst = first.takeIf { it != current?.firstName }
        val changedLast = last.takeIf { it != current?.lastName }
        // A whitespace-only edit trims back to the stored value and counts as unchanged.
        if (changedFirst == null && changedLast == null) {
            // Nothing changed — report saved without a request.
            _state.update { it.copy(nameSave = NameSave.Saved) }
            return true
        }
        // Keyed-retry: reuse the key only for a retry with the same names.
        val key = nameIntent?.takeIf { it.first == (first to last) }?.second
            ?: UUID.randomUUID().toString().also { nameIntent = (first to last) to it }
        // With no user loaded yet, both trimmed names differ from null, so both fields are sent.
        _state.update { it.copy(nameSave = NameSave.Saving) }
        viewModelScope.launch {
            repo.updateProfile(firstName = changedFirst, lastName = changedLast, idempotencyKey = key)
                .onSuccess {
                    // Poll the profile until it shows the saved names.
                    val echoed = reconcile(first, last)
                    // The key is dropped only once the server accepts the save, even if polling
                    // never sees the names. A failed save keeps it, so resubmitting the same names
                    // reuses that key.
                    nameIntent = null
                    _state.update {
                        // StillSaving means the update was accepted but none of the polls showed
                        // both names.
                        it.copy(nameSave = if (echoed) NameSave.Saved else NameSave.StillSaving)
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(nameSave = NameSave.Failed(codeOf(e))) }
                }
        }
        // True only means validation passed; the request's outcome arrives later in nameSave.
        return true
    }

    /** An edit of a name field clears the field errors and a failed save state. */
    fun onNameEdited(changed: Boolean) {
        if (!changed) return
        _state.update {
            // Only a Failed state resets to Idle; Saving and Saved are left as they are.
            it.copy(
                nameErrors = emptyMap(),
                nameSave = if (it.nameSave is NameSave.Failed) NameSave.Idle else it.nameSave,
            )
        }
    }

    /** Clears the field errors and returns the save state to idle. */
    fun resetNameSave() {
        _state.update { it.copy(nameErrors = emptyMap(), nameSave = NameSave.Idle) }
    }

    /**
     * Pushes the chosen locale tag as a partial profile update that touches
     * no name field. Best-effort: the result is ignored.
     */
    fun syncLocale(tag: String) {
        viewModelScope.launch {
            repo.updateProfile(firstName = null, lastName = null, locale = tag)
        }
    }

    /**
     * Polls the profile a bounded number of times until it carries the saved
     * names, showing each fetched user. Returns whether the names matched.
     */
    private suspend fun reconcile(firstName: String, lastName: String): Boolean {
        repeat(RECONCILE_TRIES) {
            // The wait comes before every fetch, so polling spends at least 4 × 900 ms = 3.6 s
            // before giving up.
            delay(RECONCILE_DELAY_MS)
            // A failed fetch still uses up one of the tries.
            val user = repo.me().getOrNull() ?: return@repeat
            _state.update { it.copy(user = user) }
            if (user.firstName == firstName && user.lastName == lastName) return true
        }
        return false
    }

    private fun codeOf(e: Throwable): String =
        (e as? ProfileError)?.code ?: "client.unknown"

    /**
     * Only ProfileError.Network counts as offline; any non-ProfileError gets the client.unknown
     * code.
     */
    private fun loadErrorOf(e: Throwable): LoadError =
        LoadError(code = codeOf(e), isNetwork = e is ProfileError.Network)

    companion object {
        /** Maximum length of a first or last name. */
        private const val NAME_MAX = 100

        /** Bounds for polling the profile until it echoes the saved names. */
        private const val RECONCILE_DELAY_MS = 900L
        private const val RECONCILE_TRIES = 4

        /**
         * Client validation: first and last name are required (not blank)
         * and at most [NAME_MAX] characters. Empty result = valid.
         */
        fun validateName(first: String, last: String): Map<NameField, Int> = buildMap {
            // Else-if means a blank name reports only the required error. Length counts
            // String.length characters.
            if (first.isBlank()) put(NameField.FIRST, R.string.profile_first_name_required)
            else if (first.length > NAME_MAX) put(NameField.FIRST, R.string.profile_first_name_too_long)
            if (last.isBlank()) put(NameField.LAST, R.string.profile_last_name_required)
            else if (last.length > NAME_MAX) put(NameField.LAST, R.string.profile_last_name_too_long)
        }
    }
}
