package com.dalsanex.ev_charger.charging

import com.dalsanex.ev_charger.data.ChargingStore
import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.ui.cards.StartCardGateViewModel
import com.dalsanex.ev_charger.ui.cards.StartCardReadiness
import com.dalsanex.ev_charger.ui.map.ChargingPhase
import com.dalsanex.ev_charger.ui.map.ChargingViewModel
import com.dalsanex.ev_charger.ui.map.SessionStopReason
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/** Job 11: card gate, a failed start and its retry, live energy and hold, stop, receipt and exit. */
@RunWith(RobolectricTestRunner::class)
class ChargingJobTest : AppTest() {
    @Test
    fun startsOnlyWithACardThenChargesStopsAndGetsTheReceipt() = gateway.fast {
        signInByPhone(gateway)
        // Ortachala adds a per-minute fee to the energy price.
        val station = station(ORTACHALA)
        val connector = station.connectors.first { it.id == ORTACHALA_TYPE2 }
        val gate = koin<StartCardGateViewModel>()
        val store = koin<ChargingStore>()
        val vm = koin<ChargingViewModel>()
        gate.refresh(signedIn = true)
        eventually { gate.readiness.value == StartCardReadiness.NEEDS_APPROVAL }
        assertTrue(gate.readiness.value.showsApproveCardCta && !gate.readiness.value.allowsStart)

        // Without a card the gateway refuses the start: the flow fails and keeps nothing.
        vm.start(station, connector)
        eventually { vm.state.value?.phase == ChargingPhase.FAILED }
        assertEquals("billing.no_payment_method", vm.state.value!!.errorCode)
        assertNull(store.load())

        addCard()
        gate.refresh(signedIn = true)
        eventually { gate.readiness.value == StartCardReadiness.READY }
        vm.retry()
        eventually { vm.state.value!!.run { phase == ChargingPhase.ACTIVE && energyKwh > 0f } }
        // Four readings within 3 s come from the stream: the reconcile poll gives one at most.
        val readings = mutableSetOf<Float>()
        eventually(3_000) { readings.add(vm.state.value!!.energyKwh); readings.size >= 4 }
        // The hold line shows what remains of the card hold, so it drops as the cost grows.
        vm.state.value!!.run { assertEquals(gateway.holdMinor, funded!!.amountMinor + costMinor!!) }
        val id = vm.state.value!!.correlationId!!
        assertEquals(id, store.load()!!.correlationId)

        vm.stop()
        eventually { vm.state.value!!.receipt?.rsGeId.orEmpty().isNotEmpty() }
        val done = vm.state.value!!
        val receipt = runBlocking { koin<ChargingRepository>().receipt(id).getOrThrow() }
        assertEquals(ChargingPhase.COMPLETED, done.phase)
        assertEquals(SessionStopReason.RIDER, done.parsedStopReason)
        assertEquals(receipt.total!!.amountMinor, done.receipt!!.totalMinor)
        assertEquals(receipt.total!!.amountMinor, done.costMinor)
        // The receipt's parts add up to its total; what it says was taken from the card is the card payment.
        done.receipt!!.run { assertEquals(totalMinor, energyChargeMinor!! + idleFeeMinor!!) }
        assertEquals(done.cardPayments.single().amountMinor, done.funded!!.amountMinor)
        assertTrue(store.load()!!.ended)

        vm.exit()
        assertNull(vm.state.value)
        assertNull(store.load())
    }
}
