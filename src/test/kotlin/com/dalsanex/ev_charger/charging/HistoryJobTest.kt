/*
 * Drives HistoryViewModel over sessions created on the gateway: twenty stopped while starting,
 * then one settled, whose id fast returns. It checks a first page of 20 with hasMore, a second
 * page that completes the list, and the station list and filter. It also checks date ranges that
 * empty and refill the list, and the detail view's receipt and payment. The last part wraps
 * ChargingApi in a reflection Proxy that delays page requests, so a range change overtakes a
 * loadMore.
 */
package com.dalsanex.ev_charger.charging

import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.network.ChargingApi
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.ui.history.DateRange
import com.dalsanex.ev_charger.ui.history.DisplayZone
import com.dalsanex.ev_charger.ui.history.HistoryViewModel
import com.dalsanex.ev_charger.ui.history.SessionOutcome
import java.lang.reflect.Proxy
import java.time.LocalDate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/** Job 13: history pages, its date and station filters, and a session's detail with receipt and payment. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobTest : AppTest() {
    @Test
    fun pagesFiltersAndOpensPastSessions() {
        val settled = gateway.fast {
            signInByPhone(gateway)
            addCard()
            // With settle false, each session is stopped while starting and ends failed.
            repeat(20) { chargeOnce(DIDUBE_CCS1, settle = false) }
            chargeOnce(MTSKHETA_TYPE2)
        }
        val vm = koin<HistoryViewModel>()
        val state = { vm.state.value }
        vm.load()
        eventually { !state().loading }
        assertEquals(20, state().rows.size)
        // The settled session was created last, and it heads the first page.
        assertEquals(settled, state().rows.first().id)
        assertTrue(state().hasMore)
        vm.loadMore()
        eventually { state().rows.size == 21 }
        assertFalse(state().hasMore)

        eventually { state().stations == listOf("Didube", "Mtskheta, Aragvi Bridge") }
        vm.setStation("Mtskheta, Aragvi Bridge")
        // setStation narrows visible to that station's rows without a reload.
        assertEquals(listOf(settled), state().visible.map { it.id })
        vm.setStation(null)
        val today = LocalDate.now(DisplayZone)
        // A range ending yesterday holds none of these sessions. Today's range reloads a first
        // page of 20 again.
        vm.setRange(DateRange(today.minusDays(7), today.minusDays(1)))
        eventually { !state().loading }
        assertEquals(0, state().rows.size)
        vm.setRange(DateRange(today, today))
        eventually { !state().loading }
        assertEquals(20, state().rows.size)

        val record = state().rows.first()
        vm.open(record)
        eventually { vm.detail.value!!.run { receipt != null && payments.isNotEmpty() } }
        vm.detail.value!!.run {
            // The receipt's minor total is the row amount times 100, rounded.
            assertEquals(Math.round(record.amount * 100), receipt!!.totalMinor)
            assertTrue(receipt!!.rsGeId.isNotEmpty())
            assertEquals(record.amount, payments.single().keptMinor / 100.0, 1e-9)
        }
        // The last row is the oldest, one of the sessions stopped while starting.
        val failed = state().rows.last()
        assertEquals(SessionOutcome.FAILED, failed.outcome)
        vm.open(failed)
        assertNull(vm.detail.value!!.receipt)
        vm.closeDetail()
        assertNull(vm.detail.value)

        // A range picked while the next page loads drops that page, which here comes back last.
        val api = koin<ChargingApi>()
        // Calls to listSessions whose fourth argument is non-null are held for 1 s. Every call is
        // then passed on unchanged to the real api.
        val slowPages = Proxy.newProxyInstance(api.javaClass.classLoader, arrayOf(ChargingApi::class.java)) { _, method, args ->
            if (method.name == "listSessions" && args!![3] != null) Thread.sleep(1_000)
            method.invoke(api, *args.orEmpty())
        } as ChargingApi
        // A separate view model over the slow api, so the shared Koin instances stay untouched.
        val paged = HistoryViewModel(ChargingRepository(slowPages, koin()), koin())
        paged.load()
        eventually { !paged.state.value.loading }
        paged.loadMore()
        // Called right after loadMore, while its page is still held.
        paged.setRange(DateRange(today.minusDays(7), today.minusDays(1)))
        // 1.5 s outlasts the 1 s hold, so the late page has come back before the checks.
        Thread.sleep(1_500)
        eventually { !paged.state.value.loading }
        assertEquals(0, paged.state.value.rows.size)
        // The dropped page leaves the range's empty result with no further pages.
        assertFalse(paged.state.value.hasMore)
    }
}
