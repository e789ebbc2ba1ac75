package com.dalsanex.ev_charger.ui.scan

import androidx.compose.runtime.DisposableEffectResult

/**
 * No-op dispose result: nothing to release.
 */
class NoScannerDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
