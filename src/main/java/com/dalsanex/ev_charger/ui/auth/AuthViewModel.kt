package com.dalsanex.ev_charger.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalsanex.ev_charger.data.model.AuthState
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.network.AuthError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Orchestrates login / Google sign-in / OTP via [AuthRepository] and exposes an
 * [AuthState] stream for the UI. Failures carry an error code in [AuthState.Error].
 */
class AuthViewModel(private val repository: AuthRepository) : ViewModel() {

    /**
     * Stays Restoring until the init coroutine finishes, so the UI can tell "still checking" apart
     * from LoggedOut.
     */
    private val _uiState = MutableStateFlow<AuthState>(AuthState.Restoring)
    val uiState: StateFlow<AuthState> = _uiState.asStateFlow()

    /** The full E.164 number awaiting OTP; cleared on reset or logout. */
    private var pendingPhone: String? = null

    init {
        // Restore any stored session on launch; no session means logged out.
        viewModelScope.launch {
            _uiState.value = repository.restore()?.let { AuthState.Success(it) } ?: AuthState.LoggedOut
        }
    }

    /** Request an SMS OTP for [dialCode] + the digits of [phoneNumber]. */
    fun sendCode(dialCode: String, phoneNumber: String) {
        // The dial code is used as given and "+" is prepended, so it must hold no "+" of its own.
        // For example, "1" and "(555) 123-4567" give "+15551234567".
        val digits = phoneNumber.filter { it.isDigit() }
        // Input with no digits is ignored, and the state does not change.
        if (digits.isBlank()) return
        val fullPhone = "+$dialCode$digits"
        // Stored before the request, so resend and verify target this number even if the first
        // request fails.
        pendingPhone = fullPhone
        _uiState.value = AuthState.Loading
        viewModelScope.launch {
            repository.requestCode(fullPhone)
                .onSuccess { _uiState.value = AuthState.CodeSent(fullPhone) }
                .onFailure { _uiState.value = AuthState.Error(codeOf(it)) }
        }
    }

    /** Re-send a code for the number already entered. */
    fun resendCode() {
        // Without a pending number this does nothing; it leaves the state as it is.
        val phone = pendingPhone ?: return
        _uiState.value = AuthState.Loading
        viewModelScope.launch {
            repository.requestCode(phone)
                .onSuccess { _uiState.value = AuthState.CodeSent(phone) }
                .onFailure { _uiState.value = AuthState.Error(codeOf(it)) }
        }
    }

    /** Verify the OTP and transition to [AuthState.Success] (or [AuthState.Error]). */
    fun verifyCode(code: String) {
        val phone = pendingPhone ?: return
        _uiState.value = AuthState.Loading
        viewModelScope.launch {
            repository.verifyCode(phone, code)
                .onSuccess { _uiState.value = AuthState.Success(it) }
                .onFailure { _uiState.value = AuthState.Error(codeOf(it)) }
        }
    }

    /**
     * Finish a Google sign-in using the [authorizationCode] returned by the Google flow.
     */
    fun signInWithGoogle(authorizationCode: String) {
        _uiState.value = AuthState.Loading
        viewModelScope.launch {
            repository.signInWithGoogle(authorizationCode)
                .onSuccess { _uiState.value = AuthState.Success(it) }
                .onFailure { _uiState.value = AuthState.Error(codeOf(it)) }
        }
    }

    /** User backed out of the Google flow; return to the pre-login screen. */
    fun cancelGoogleSignIn() {
        // Leaves pendingPhone as it is, unlike reset().
        _uiState.value = AuthState.LoggedOut
    }

    /** The Google flow did not produce a usable authorization code. */
    fun googleSignInFailed() {
        _uiState.value = AuthState.Error(AuthError.Unknown.code)
    }

    /** Authenticate with email + password; blank input is rejected locally. */
    fun login(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            // A client-side code, not an AuthError code, so the UI must handle it as well.
            _uiState.value = AuthState.Error("client.empty_fields")
            return
        }
        _uiState.value = AuthState.Loading
        viewModelScope.launch {
            repository.login(email, password)
                .onSuccess { _uiState.value = AuthState.Success(it) }
                .onFailure { _uiState.value = AuthState.Error(codeOf(it)) }
        }
    }

    /** Reset an in-flight/errored request back to the pre-login screen. */
    fun reset() {
        // After this, resendCode() and verifyCode() do nothing until sendCode() runs again.
        pendingPhone = null
        _uiState.value = AuthState.LoggedOut
    }

    /** Sign out: clear the session and return to the pre-login screen. */
    fun logout() {
        viewModelScope.launch {
            repository.clearSession()
            // Cleared only after clearSession() returns; until then the previous state stays
            // visible.
            pendingPhone = null
            _uiState.value = AuthState.LoggedOut
        }
    }

    /** Extract the error code from a thrown [AuthError], falling back to Unknown. */
    private fun codeOf(t: Throwable): String =
        (t as? AuthError)?.code ?: AuthError.Unknown.code
}
