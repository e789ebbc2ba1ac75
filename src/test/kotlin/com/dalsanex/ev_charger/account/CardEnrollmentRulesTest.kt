package com.dalsanex.ev_charger.account

import com.dalsanex.ev_charger.data.repository.BillingRepository
import com.dalsanex.ev_charger.network.dto.CardEnrollmentStatusDto
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.ui.cards.CardEnrollmentOutcome
import com.dalsanex.ev_charger.ui.cards.CardEnrollmentPhase
import com.dalsanex.ev_charger.ui.cards.CardEnrollmentReconciler
import com.dalsanex.ev_charger.ui.cards.CardsViewModel
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/** Card enrollment reconciliation: ready, failed, still pending until the attempts run out. */
@RunWith(RobolectricTestRunner::class)
class CardEnrollmentRulesTest : AppTest() {

    private fun status(state: String, failure: String? = null) = CardEnrollmentStatusDto(state, null, "GEL", failure)

    /** Reconciles against [replies] read in turn (null: a failed read); gives the outcome and the waits. */
    private fun reconcile(r: CardEnrollmentReconciler, vararg replies: CardEnrollmentStatusDto?): Pair<CardEnrollmentOutcome, List<Long>> {
        val waits = mutableListOf<Long>()
        val next = replies.iterator()
        val outcome = runBlocking {
            r.reconcile("e1", { waits += it }) { id ->
                assertEquals("e1", id)
                next.next()?.let { Result.success(it) } ?: Result.failure(IOException())
            }
        }
        return outcome to waits
    }

    @Test
    fun enrollmentReconcilesToReadyFailedOrUnresolved() {
        val r = CardEnrollmentReconciler(maxAttempts = 4, firstDelayMs = 1_000, maxDelayMs = 3_000)
        // A failed read is skipped; the wait doubles up to its cap before every read.
        val (ready, waits) = reconcile(r, status("pending"), null, status("ready"))
        assertEquals(CardEnrollmentOutcome.Succeeded(status("ready")), ready)
        assertEquals(listOf(1_000L, 2_000L, 3_000L), waits)
        val declined = status("failed", "billing.card_declined")
        assertEquals(CardEnrollmentOutcome.Failed(declined), reconcile(r, declined, status("ready")).first)
        // Still pending when the attempts run out: the last status read, or none when all failed.
        assertEquals(
            CardEnrollmentOutcome.Unresolved(status("processing")),
            reconcile(r, status("pending"), status("processing"), null, null).first,
        )
        assertEquals(CardEnrollmentOutcome.Unresolved(null), reconcile(r, null, null, null, null).first)
        // By default twelve reads spread over 1, 2, 4, then 5 s waits.
        val (_, defaultWaits) = reconcile(CardEnrollmentReconciler(), *Array(12) { status("pending") })
        assertEquals(listOf(1_000L, 2_000L, 4_000L) + List(9) { 5_000L }, defaultWaits)

        // The view model's phases against the gateway: unresolved while the bank page is unvisited,
        // failed with the bank's code after a decline, and a new attempt after that.
        signInByPhone(gateway)
        val vm = CardsViewModel(koin<BillingRepository>(), CardEnrollmentReconciler(2, 10, 10))
        vm.addCard()
        eventually { vm.state.value.phase is CardEnrollmentPhase.Authorizing }
        val authorizing = vm.state.value.phase as CardEnrollmentPhase.Authorizing
        assertTrue(vm.needsBankPage(authorizing.enrollmentId))
        vm.bankPageOpened(authorizing.enrollmentId)
        assertFalse(vm.needsBankPage(authorizing.enrollmentId))
        vm.onReturnedFromBank()
        eventually { vm.state.value.phase == CardEnrollmentPhase.Unresolved }
        visit(authorizing.redirectUrl + "?result=declined")
        vm.recheck()
        eventually { vm.state.value.phase == CardEnrollmentPhase.Failed("billing.card_declined") }
        vm.addCard()
        eventually { vm.state.value.phase is CardEnrollmentPhase.Authorizing }
        val again = vm.state.value.phase as CardEnrollmentPhase.Authorizing
        assertTrue(again.enrollmentId != authorizing.enrollmentId && vm.needsBankPage(again.enrollmentId))
    }
}
