/*
 * Checks toChargeRecord, which turns a SessionDto into a history row relative to a given today,
 * with no Android runtime. Each case builds a sparse SessionDto and asserts on the row's date,
 * labels, amount and outcome.
 */
package com.dalsanex.ev_charger.charging

import com.dalsanex.ev_charger.network.dto.MoneyDto
import com.dalsanex.ev_charger.network.dto.SessionDto
import com.dalsanex.ev_charger.ui.history.SessionOutcome
import com.dalsanex.ev_charger.ui.history.toChargeRecord
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import com.dalsanex.ev_charger.support.*

/** History rows: day and time in Tbilisi whatever the server's offset, durations, amounts, outcomes. */
class HistoryGroupingTest {
    @Test
    fun rowsFallOnTbilisiDaysWithTheirDurationsAndAmounts() {
        // Passed in, so isToday does not depend on the clock.
        val today = LocalDate.of(2024, 4, 10)
        // 21:30 UTC on the last day of March is already 1 April, 01:30, in Tbilisi (UTC+4).
        SessionDto(
            correlationId = "a", state = "SETTLED", startedAt = "2024-03-31T21:30:00Z",
            endedAt = "2024-03-31T22:32:05Z", energyKwh = 12.5, currentCost = MoneyDto(1234, "GEL"),
        ).toChargeRecord(today).run {
            assertEquals(LocalDate.of(2024, 4, 1), date)
            assertEquals("01:30", timeLabel)
            // 21:30:00 to 22:32:05 is 1 h 2 min 5 s.
            assertEquals("01:02:05", durationLabel)
            // 1234 minor units are read as 12.34.
            assertEquals(12.34, amount, 1e-9)
            assertEquals(SessionOutcome.SETTLED, outcome)
            assertEquals(false, isToday)
        }
        SessionDto(
            state = "failed", startedAt = "2024-04-10T23:59:00+04:00", endedAt = "2024-04-12T00:59:00+04:00",
        ).toChargeRecord(today).run {
            assertEquals(today, date)
            assertEquals(true, isToday)
            assertEquals("25:00:00", durationLabel)
            // No currentCost gives amount 0.0 with currency GEL.
            assertEquals(0.0, amount, 0.0)
            assertEquals("GEL", currency)
            assertEquals(SessionOutcome.FAILED, outcome)
        }
        // An unparsable start puts the row on today, with blank time and duration labels.
        SessionDto(state = "stopping", startedAt = "not a time", endedAt = "2024-04-09T10:00:00Z")
            .toChargeRecord(today).run {
                assertEquals(today, date)
                assertEquals("", timeLabel + durationLabel)
                assertEquals(SessionOutcome.ACTIVE, outcome)
            }
        // An end before its start gives a zero duration, not a negative one.
        SessionDto(startedAt = "2024-04-09T10:00:00Z", endedAt = "2024-04-09T09:00:00Z")
            .toChargeRecord(today).run { assertEquals("00:00:00", durationLabel) }
    }
}
