/*
 * Runs the sign-in flow and decides what the app shows as the user's auth state changes.
 * AuthScreen collects the view model's AuthState and keeps which auth route is shown and whether
 * the auth flow is open. It also wires every callback, including Google authorization, which may
 * detour through a consent activity and come back via an intent-sender launcher. AuthScreenContent
 * picks the screen from the state and the showAuth flag, and AuthFlow switches between the
 * landing, phone and email screens by route. Every Google outcome reaches the view model either as
 * a server auth code or as a failure.
 */
package com.dalsanex.ev_charger.ui.auth

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dalsanex.ev_charger.data.model.AuthState
import com.dalsanex.ev_charger.ui.components.FullScreenLoading
import com.dalsanex.ev_charger.ui.map.MainScreen
import com.dalsanex.ev_charger.util.GoogleAuth

@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    modifier: Modifier = Modifier,
) {
    val uiState by viewModel.uiState.collectAsState()
    // Both flags live in rememberSaveable, so after a rotation the user stays on the same auth
    // screen with the flow still open.
    var route by rememberSaveable { mutableStateOf(AuthRoute.Landing) }
    var showAuth by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current

    // Keyed on uiState, so this reruns on every state change. Closing the flow on Success means a
    // later logout lands on the browsing main screen rather than back inside the auth flow.
    LaunchedEffect(uiState) {
        if (uiState is com.dalsanex.ev_charger.data.model.AuthState.Success) {
            showAuth = false
        }
    }

    // Receives the result of the Google consent screen that onGoogleSignIn launches when
    // authorization needs user interaction.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            // A user cancel is reported separately from a real failure, so the view model can
            // treat backing out differently from an error.
            if (GoogleAuth.wasUserCancel(context, result.data)) viewModel.cancelGoogleSignIn()
            else viewModel.googleSignInFailed()
            return@rememberLauncherForActivityResult
        }
        // Any exception thrown while reading the returned intent is logged and reported as a
        // failure instead of escaping the callback. A successful read still goes through
        // completeGoogle, which handles a null code.
        runCatching { GoogleAuth.resultFromIntent(context, result.data).serverAuthCode }
            .onSuccess { code -> completeGoogle(viewModel, code) }
            .onFailure { GoogleAuth.logFailure(it); viewModel.googleSignInFailed() }
    }

    AuthScreenContent(
        state = uiState,
        route = route,
        showAuth = showAuth,
        onRequestSignIn = { showAuth = true },
        onContinueBrowsing = {
            viewModel.reset()
            route = AuthRoute.Landing
            showAuth = false
        },
        onSelectRoute = {
            route = it
            viewModel.reset()
        },
        // Google auth via the Authorization API; when user consent is needed,
        // the returned pending intent is launched and handled by the launcher.
        onGoogleSignIn = {
            if (!GoogleAuth.isConfigured) {
                // With no server client id configured, sign-in fails at once and Google is never
                // contacted.
                GoogleAuth.logFailure(
                    IllegalStateException("GOOGLE_SERVER_CLIENT_ID missing from local.properties"),
                )
                viewModel.googleSignInFailed()
            } else {
                GoogleAuth.client(context)
                    .authorize(GoogleAuth.authorizationRequest())
                    .addOnSuccessListener { result ->
                        val intentSender = result.pendingIntent
                        // A resolution with a pending intent means consent is required, so the
                        // intent is launched and the launcher above finishes the flow. Otherwise
                        // authorization has already succeeded and the code is used directly.
                        if (result.hasResolution() && intentSender != null) {
                            launcher.launch(
                                IntentSenderRequest.Builder(intentSender.intentSender).build(),
                            )
                        } else {
                            completeGoogle(viewModel, result.serverAuthCode)
                        }
                    }
                    .addOnFailureListener {
                        // A failed authorize task, for example from a network error, ends the
                        // attempt the same way as a bad result.
                        GoogleAuth.logFailure(it)
                        viewModel.googleSignInFailed()
                    }
            }
        },
        onSendCode = { countryCode, digits -> viewModel.sendCode(countryCode, digits) },
        onResendCode = { viewModel.resendCode() },
        onVerifyCode = viewModel::verifyCode,
        onChangeNumber = viewModel::reset,
        onLogin = viewModel::login,
        onLogout = viewModel::logout,
        modifier = modifier,
    )
}

/**
 * A null code counts as a failure, so the view model always hears either signInWithGoogle or
 * googleSignInFailed and never gets stuck.
 */
private fun completeGoogle(model: AuthViewModel, serverAuthCode: String?) {
    serverAuthCode?.let(model::signInWithGoogle) ?: model.googleSignInFailed()
}

@Composable
fun AuthScreenContent(
    state: AuthState,
    route: AuthRoute,
    showAuth: Boolean,
    onRequestSignIn: () -> Unit,
    onContinueBrowsing: () -> Unit,
    onSelectRoute: (AuthRoute) -> Unit,
    onGoogleSignIn: () -> Unit,
    onSendCode: (String, String) -> Unit,
    onResendCode: () -> Unit,
    onVerifyCode: (String) -> Unit,
    onChangeNumber: () -> Unit,
    onLogin: (String, String) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Branch order matters. Restoring wins over everything, and Success wins over showAuth. For
    // example, with showAuth true and state Success, the signed-in MainScreen shows with the
    // user's name.
    when {
        state is AuthState.Restoring -> FullScreenLoading(modifier)
        state is AuthState.Success -> MainScreen(
            username = state.user.username,
            onLogout = onLogout,
            modifier = modifier
                .fillMaxSize()
                .background(Color.White),
        )
        // Browsing without an account: MainScreen gets an empty username and signedIn false, and
        // its sign-in action only flips showAuth, leaving the view model untouched.
        !showAuth -> MainScreen(
            username = "",
            onLogout = onLogout,
            modifier = modifier
                .fillMaxSize()
                .background(Color.White),
            signedIn = false,
            onSignIn = onRequestSignIn,
        )
        else -> AuthFlow(
            state = state,
            route = route,
            onSelectRoute = onSelectRoute,
            onGoogleSignIn = onGoogleSignIn,
            onSendCode = onSendCode,
            onResendCode = onResendCode,
            onVerifyCode = onVerifyCode,
            onChangeNumber = onChangeNumber,
            onLogin = onLogin,
            onContinueBrowsing = onContinueBrowsing,
            modifier = modifier,
        )
    }
}

@Composable
private fun AuthFlow(
    state: AuthState,
    route: AuthRoute,
    onSelectRoute: (AuthRoute) -> Unit,
    onGoogleSignIn: () -> Unit,
    onSendCode: (String, String) -> Unit,
    onResendCode: () -> Unit,
    onVerifyCode: (String) -> Unit,
    onChangeNumber: () -> Unit,
    onLogin: (String, String) -> Unit,
    onContinueBrowsing: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // System back is intercepted only on the landing route, where it closes the flow like Continue
    // browsing (reset, return to landing, hide). On the other routes this handler is disabled.
    BackHandler(enabled = route == AuthRoute.Landing) { onContinueBrowsing() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = 16.dp),
    ) {
        // Loading and error text come from the one shared state, so every route shows the same
        // spinner and error. Only an Error state produces text, mapped from its code by
        // authErrorText.
        val isLoading = state is AuthState.Loading
        val errorText = (state as? AuthState.Error)?.code?.let { code -> authErrorText(code) }
        when (route) {
            // Choosing Phone or Email goes through onSelectRoute, which also resets the view
            // model, so an error from the previous route does not follow the user.
            AuthRoute.Landing -> AuthLandingScreen(
                isLoading = isLoading,
                errorText = errorText,
                onGoogle = onGoogleSignIn,
                onPhone = { onSelectRoute(AuthRoute.Phone) },
                onEmail = { onSelectRoute(AuthRoute.Email) },
                onContinueBrowsing = onContinueBrowsing,
            )

            // Only a CodeSent state switches the phone screen to code entry, and the number shown
            // comes from that state, so any other state returns it to number entry.
            AuthRoute.Phone -> PhoneAuthScreen(
                codeSent = state is AuthState.CodeSent,
                sentToPhone = (state as? AuthState.CodeSent)?.phoneNumber,
                isLoading = isLoading,
                errorText = errorText,
                onSendCode = onSendCode,
                onResendCode = onResendCode,
                onVerifyCode = onVerifyCode,
                onChangeNumber = onChangeNumber,
                onBack = { onSelectRoute(AuthRoute.Landing) },
            )

            // Email sign-in passes its two strings straight to viewModel.login through onSignIn.
            AuthRoute.Email -> EmailAuthScreen(
                isLoading = isLoading,
                errorText = errorText,
                onSignIn = onLogin,
                onBack = { onSelectRoute(AuthRoute.Landing) },
            )
        }
    }
}

/**
 * Renders the logged-out landing screen with the flow open and every callback a no-op.
 */
@Preview(showBackground = true)
@Composable
fun AuthScreenPreview() {
    AuthScreenContent(
        state = AuthState.LoggedOut,
        route = AuthRoute.Landing,
        showAuth = true,
        onRequestSignIn = {},
        onContinueBrowsing = {},
        onSelectRoute = {},
        onGoogleSignIn = {},
        onSendCode = { _, _ -> },
        onResendCode = {},
        onVerifyCode = {},
        onChangeNumber = {},
        onLogin = { _, _ -> },
        onLogout = {},
    )
}
