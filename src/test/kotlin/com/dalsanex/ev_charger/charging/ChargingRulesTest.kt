/*
 * Covers the rules under charging and the ChargingViewModel's timers. phaseFor and
 * SessionStopReason.parse are checked on sample wire strings. View models are then fed
 * SessionEvents through onEvent from a seeded state, and Robolectric's main looper is advanced to
 * fire their timeouts without real waiting. Later cases restore from ChargingStore snapshots and
 * start a real session on the gateway with its stepping slowed, putting the step back in finally.
 * The second test fixes the output of formatMoney and formatRateAmount, and checks how
 * MoneyErrorCopy maps codes to error text.
 */
package com.dalsanex.ev_charger.charging

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.ChargingStore
import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.network.MoneyErrorCopy
import com.dalsanex.ev_charger.network.SessionEvent
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.ui.map.ChargingPhase
import com.dalsanex.ev_charger.ui.map.ChargingPhase.*
import com.dalsanex.ev_charger.ui.map.ChargingUiState
import com.dalsanex.ev_charger.ui.map.ChargingViewModel
import com.dalsanex.ev_charger.ui.map.SessionStopReason
import com.dalsanex.ev_charger.ui.map.phaseFor
import com.dalsanex.ev_charger.ui.map.rebuildConnector
import com.dalsanex.ev_charger.ui.map.rebuildStation
import com.dalsanex.ev_charger.util.formatMoney
import com.dalsanex.ev_charger.util.formatRateAmount
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.dalsanex.ev_charger.support.*

/** The rules under charging: phases, terminal and timeout paths, money text and error copy. */
@RunWith(RobolectricTestRunner::class)
class ChargingRulesTest : AppTest() {
    // A snapshot not marked ended. rebuildStation and rebuildConnector turn it back into the
    // station and connector a live state needs.
    private val snap = ChargingStore.Active("st-1", "Vake Park", "", null, "c-1", "CCS2", "60 kW", 0L, ended = false)

    // The correlation id is "s-1", the same id send passes to onEvent, so the events apply to this
    // state.
    private fun live(phase: ChargingPhase = ACTIVE) =
        ChargingUiState(rebuildStation(snap), rebuildConnector(snap), phase, correlationId = "s-1")

    // Moves the main looper's clock forward by ms, running any delayed work that falls due in that
    // span.
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun send(vm: ChargingViewModel, vararg events: SessionEvent) = runBlocking {
        events.forEach { vm.onEvent("s-1", it) }
    }

    @Test
    fun phasesAndTerminalAndTimeoutPaths() {
        // Each wire string is its own assertion message. Keys mix letter case, and an empty string
        // maps to STARTING.
        mapOf(
            "settled" to COMPLETED, "Closed" to COMPLETED, "finished" to COMPLETED, "faulted" to FAILED,
            "FAILED" to FAILED, "ended" to ENDED, "authorized" to STARTING, "" to STARTING, "stopping" to ACTIVE,
        ).forEach { (wire, phase) -> assertEquals(wire, phase, phaseFor(wire)) }
        assertEquals(SessionStopReason.FUNDING_LIMIT, SessionStopReason.parse("STOP_REASON_FUNDING_LIMIT"))
        // A bare prefix, an unknown reason, null and empty all parse to no reason.
        listOf(null, "", "stop_reason_", "unplugged").forEach { assertNull(SessionStopReason.parse(it)) }
        assertNull(SessionStopReason.RIDER.getExplanationRes())

        // Ended without a receipt in time: the cap counts from the server's end time, a repeated
        // Ended keeps that time and the final energy, and the timed-out view is terminal.
        val store = koin<ChargingStore>()
        // A 60 000 ms cap, with an end time 50 s in the past, leaves about 10 s before the
        // timeout.
        val ended = ChargingViewModel(koin(), store, endedCapMs = 60_000)
        // _state is written directly to seed a live session without going through start.
        ended._state.value = live()
        store.start(snap)
        val endedAt = Instant.now().minusSeconds(50)
        // The second Ended carries 9.0 kWh and no time. The assertions show the first event's 7.5
        // kWh and end time kept.
        send(ended, SessionEvent.Ended(endedAt.toString(), "funding_limit", 7.5), SessionEvent.Ended(null, null, 9.0))
        ended.state.value!!.run {
            assertEquals(ENDED, phase)
            assertEquals(7.5f, energyKwh)
            assertEquals(endedAt.toEpochMilli(), endedAtEpochMs)
            assertEquals(SessionStopReason.FUNDING_LIMIT, parsedStopReason)
        }
        // At 8 s, 58 s have passed since the end, under the 60 s cap. Three more seconds make 61
        // s, which times out, ends the live session and clears the store.
        idle(8_000)
        assertFalse(ended.state.value!!.receiptPendingTimedOut)
        assertTrue(ended.hasLiveSession)
        idle(3_000)
        assertTrue(ended.state.value!!.receiptPendingTimedOut)
        assertFalse(ended.hasLiveSession)
        assertNull(store.load())

        // A failure outranks later events, and a blank code keeps the earlier one.
        val failed = ChargingViewModel(koin(), store)
        failed._state.value = live(STARTING)
        send(
            failed, SessionEvent.Failed("charger", "charger.remote_start_rejected"), SessionEvent.Started("tx-1", null),
            SessionEvent.Ended(null, "rider", 1.0), SessionEvent.Failed("", ""),
        )
        assertEquals(FAILED, failed.state.value!!.phase)
        // The later Failed has a blank code, so the first failure's code stays.
        assertEquals("charger.remote_start_rejected", failed.state.value!!.errorCode)

        // An ended snapshot restores as completed and never times out.
        store.start(snap)
        store.markEnded()
        // Created from Koin after the store holds an ended snapshot, so it restores from that
        // snapshot.
        val settled = koin<ChargingViewModel>()
        // 46 s is past the 45 s start timeout tested below, yet the restored session stays
        // COMPLETED.
        idle(46_000)
        assertEquals(COMPLETED, settled.state.value!!.phase)
        store.clear()

        // A stored session the gateway doesn't know fails on restore, and its snapshot is cleared.
        signInByPhone(gateway)
        // The gateway never issued this correlation id, so restoring it fails.
        store.start(snap.copy(correlationId = "unknown-session"))
        val unknown = koin<ChargingViewModel>()
        eventually { unknown.state.value!!.phase == FAILED }
        assertNull(store.load())

        // A start the charger never confirms stays starting, whatever its snapshots say, and fails
        // after 45 s, keeping its snapshot.
        addCard()
        val step = gateway.stepMillis
        // A 600 000 ms step keeps the gateway's session from advancing, so the charger never
        // confirms the start.
        gateway.stepMillis = 600_000
        try {
            val station = station(SABURTALO)
            val vm = koin<ChargingViewModel>()
            vm.start(station, station.connectors.first { it.id == SABURTALO_CCS })
            eventually { vm.state.value!!.correlationId != null }
            // Twenty rounds of 50 ms on the looper and 50 ms of real sleep let the start's
            // background work reach the gateway. This adds 1 s on the looper clock.
            repeat(20) { idle(50); Thread.sleep(50) }
            // 1 s + 40 s = 41 s, still under 45 s, so the phase is STARTING. Six more seconds give
            // 47 s, which brings FAILED with charging.start_timeout.
            idle(40_000)
            assertEquals(STARTING, vm.state.value!!.phase)
            idle(6_000)
            assertEquals(FAILED, vm.state.value!!.phase)
            assertEquals("charging.start_timeout", vm.state.value!!.errorCode)
            assertNotNull(store.load())
            // Stops the session on the gateway directly, because the view model has given up on
            // it.
            runBlocking { koin<ChargingRepository>().stop(vm.state.value!!.correlationId!!) }
        } finally {
            // Runs even on failure, so the gateway's step is always reset.
            gateway.stepMillis = step
        }
    }

    @Test
    fun moneyTextAndErrorCopy() {
        // Currency codes are matched regardless of case, and a blank code gives the same text as
        // GEL.
        assertEquals("12.50 \u20be", formatMoney(1250, "GEL"))
        assertEquals("0.05 \u20be", formatMoney(5, " "))
        assertEquals("-3.00 \u20be", formatMoney(-300, "gel"))
        // The decimal separator follows the locale. An unknown code appears in uppercase after the
        // amount.
        assertEquals("12,50 \u20be", formatRateAmount(1250, null, Locale.GERMANY))
        assertEquals("12,50\u10da", formatRateAmount(1250, "GEL", Locale("ka")))
        assertEquals("0.99 EUR", formatRateAmount(99, "eur", Locale.US))

        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val unexpected = context.getString(R.string.err_unexpected)
        // Every mapped code must give text other than the unexpected-error string. The code itself
        // is the message.
        MoneyErrorCopy.mappedCodes.forEach { assertNotEquals(it, unexpected, context.getString(MoneyErrorCopy.forCode(it))) }
        assertEquals(R.string.err_billing_funds_denied, MoneyErrorCopy.forCode("billing.insufficient_funds"))
        assertEquals(R.string.err_service_unavailable, MoneyErrorCopy.forCode("maps.unavailable"))
        assertEquals(R.string.err_rate_limited, MoneyErrorCopy.forCode("identity.rate_limited"))
        // Matching is exact and case-sensitive: a capitalised prefix or a near-miss code falls
        // back to err_unexpected.
        listOf(null, "", "  ", "Billing.low_balance", "maps.x_unavailable", "client.unknown").forEach {
            assertEquals("$it", R.string.err_unexpected, MoneyErrorCopy.forCode(it))
        }
    }
}
