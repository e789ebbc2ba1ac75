/*
 * Turns a session DTO into the ChargeRecord shown in the charge history. Start and end times are
 * parsed as offset date-times and moved into DisplayZone. When the start is missing or
 * unparseable, the record falls back to today's date with blank time and duration labels. Cost
 * comes in minor units divided by 100, so 1250 becomes 12.5, and a missing cost gives 0.0 GEL.
 */
package com.dalsanex.ev_charger.ui.history

import com.dalsanex.ev_charger.network.dto.SessionDto

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Zone in which every user-visible date and time is shown. */
val DisplayZone: ZoneId = ZoneId.of("Asia/Tbilisi")
/**
 * Locale.US keeps the digits of the time label ASCII.
 */
private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

/**
 * Maps a [SessionDto] to a [ChargeRecord]. [today] defaults to the current
 * date in [DisplayZone].
 */
fun SessionDto.toChargeRecord(today: LocalDate = LocalDate.now(DisplayZone)): ChargeRecord {
    val startInstant = parseInstant(startedAt)?.atZone(DisplayZone)
    val endInstant = parseInstant(endedAt)?.atZone(DisplayZone)
    // With no start time the record always counts as today.
    val date = startInstant?.toLocalDate() ?: today
    return ChargeRecord(
        id = correlationId,
        connectorId = connectorId,
        outcome = outcomeOf(state),
        date = date,
        timeLabel = startInstant?.format(timeFormatter)
            ?: "",
        isToday = date == today,
        amount = (currentCost?.amountMinor ?: 0L) / 100.0,
        currency = currentCost?.currency ?: "GEL",
        energyKwh = energyKwh,
        socPercent = socPercent.toInt(),
        durationLabel = when {
            // For example, 09:00:00 to 10:30:15 gives "01:30:15".
            startInstant != null && endInstant != null ->
                Duration.between(startInstant, endInstant).asClock()
            else -> ""
        },
        funded = funded,
        refundPending = refundPending,
        refundRejected = refundRejected,
        stopReason = stopReason,
    )
}

/**
 * Matching ignores case, and any other state, blank included, counts as ACTIVE.
 */
private fun outcomeOf(state: String): SessionOutcome = when (state.lowercase(Locale.US)) {
    "settled" -> SessionOutcome.SETTLED
    "failed" -> SessionOutcome.FAILED
    else -> SessionOutcome.ACTIVE
}

private fun parseInstant(rfc3339: String?): Instant? = if (rfc3339.isNullOrBlank()) {
    null
} else {
    // Unparseable text yields null instead of throwing.
    runCatching { OffsetDateTime.parse(rfc3339).toInstant() }.getOrNull()
}

private fun Duration.asClock(): String {
    // An end before the start clamps to "00:00:00"; hours are not capped, so 100000 seconds gives
    // "27:46:40".
    val seconds = seconds.coerceAtLeast(0L)
    return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
}
