package com.dalsanex.ev_charger.ui.cards

import com.dalsanex.ev_charger.network.dto.CardEnrollmentStatusDto
import kotlinx.coroutines.delay

/**
 * Polls the status of a card enrollment until it reports `ready` or `failed`.
 *
 * Each read is preceded by a wait that doubles from [firstDelayMs] up to [maxDelayMs],
 * capped at [maxAttempts] total status reads. Failed reads are skipped. If no definitive
 * state is seen, the last successfully read status is returned as unresolved.
 */
class CardEnrollmentReconciler(
    private val maxAttempts: Int = 12,
    private val firstDelayMs: Long = 1_000L,
    private val maxDelayMs: Long = 5_000L,
) {
    suspend fun reconcile(
        enrollmentId: String,
        wait: suspend (Long) -> Unit = { delay(it) },
        read: suspend (String) -> Result<CardEnrollmentStatusDto>,
    ): CardEnrollmentOutcome {
        var lastKnownStatus: CardEnrollmentStatusDto? = null
        var delayMs = firstDelayMs
        repeat(maxAttempts) {
            // The wait comes before every read, including the first; a non-positive delay skips
            // waiting.
            if (delayMs > 0) wait(delayMs)
            // With defaults the waits run 1, 2, 4, 5, 5… seconds, so twelve attempts wait about 52
            // s in total.
            delayMs = (delayMs * 2).coerceAtMost(maxDelayMs)
            // A failed read still uses an attempt and grows the delay; states other than ready or
            // failed keep polling.
            val status = read(enrollmentId).getOrNull() ?: return@repeat
            lastKnownStatus = status
            when (status.state) {
                "ready" -> return CardEnrollmentOutcome.Succeeded(status)
                "failed" -> return CardEnrollmentOutcome.Failed(status)
            }
        }
        // Null when every read failed.
        return CardEnrollmentOutcome.Unresolved(lastKnownStatus)
    }
}
