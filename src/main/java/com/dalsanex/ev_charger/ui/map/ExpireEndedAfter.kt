package com.dalsanex.ev_charger.ui.map

import kotlinx.coroutines.delay

/** Waits [remaining] ms, then lets [model] expire its `ENDED` view. */
internal suspend fun expireEndedAfter(model: ChargingViewModel, remaining: Long) {
    // If the coroutine is cancelled while waiting, expireEnded never runs.
    delay(remaining)
    model.expireEnded()
}
