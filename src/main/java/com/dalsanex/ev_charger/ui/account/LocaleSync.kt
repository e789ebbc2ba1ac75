package com.dalsanex.ev_charger.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

import com.dalsanex.ev_charger.data.repository.UserRepository
import com.dalsanex.ev_charger.util.AppLocale

import java.util.Locale

import org.koin.compose.koinInject

// Set once a sync has succeeded in this process.
private var syncedThisProcess = false

/**
 * Pushes the app language (or the device language when no app language is set) to the
 * backend profile once per process.
 *
 * Best-effort by design: failures stay silent and DO NOT mark the process done, so the
 * next composition retries.
 *
 * Languages other than "en" and "ka" are not sent.
 */
@Composable
fun LocaleSync(repository: UserRepository = koinInject()) {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // A top-level var, so the flag outlives recomposition and leaving the screen but resets
        // only when the process restarts.
        if (syncedThisProcess) return@LaunchedEffect
        // The app language wins over the device language; any other language returns early without
        // sending and without setting the flag.
        val locale = (AppLocale.current(context) ?: Locale.getDefault().language)
            .takeIf { it == "en" || it == "ka" } ?: return@LaunchedEffect
        syncedThisProcess = repository.updateProfile(null, null, locale).isSuccess
    }
}
