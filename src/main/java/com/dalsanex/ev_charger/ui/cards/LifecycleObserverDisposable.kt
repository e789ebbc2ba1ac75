package com.dalsanex.ev_charger.ui.cards

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

/**
 * DisposableEffect handle that removes a lifecycle observer from the activity on dispose.
 */
class LifecycleObserverDisposable(
    private val activity: ComponentActivity?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * With a null activity there is nothing to detach, so dispose does nothing.
     */
    override fun dispose() {
        activity?.lifecycle?.removeObserver(observer)
    }
}
