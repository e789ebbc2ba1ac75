/*
 * Runs the history screen in MainActivity with Robolectric's native graphics. pastSessions creates
 * two settled sessions before the activity launches. The test then registers a ChargingRepository
 * in Koin over a ChargingApi whose receipt calls wait on a CompletableDeferred, and whose reply
 * for the older session is a 404. Holding receipts back lets the test see the detail with no
 * receipt text, then release them and see the newest receipt's id. It checks the saved PDF's name
 * and type in the shadow content resolver, then opens the older session to see the no-receipt
 * text.
 */
package com.dalsanex.ev_charger.charging

import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.network.ChargingApi
import com.dalsanex.ev_charger.network.dto.ReceiptDto
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.util.formatMoney
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import retrofit2.Response
import com.dalsanex.ev_charger.support.*

/**
 * Job 13 on screen: the month's total, a session's receipt in its detail (no receipt text while it
 * loads, "no receipt" when the gateway has none), and the receipt saved as a PDF, under the
 * launcher's graphics mode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryScreenTest : AppTest() {
    private val compose = createAndroidComposeRule<MainActivity>()
    // Ids in creation order, so first is the older session and last the newer.
    private var sessions = emptyList<String>()

    /** Before the app starts: a rider with two settled sessions. */
    private val pastSessions = object : ExternalResource() {
        override fun before() = gateway.fast {
            signInByPhone(gateway)
            addCard()
            sessions = List(2) { chargeOnce(ORTACHALA_TYPE2) }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(pastSessions).around(compose)

    @Test
    fun showsTheMonthTotalAndSavesAReceiptPdf() = with(compose) {
        val repo = koin<ChargingRepository>()
        // The expected month total, summed from the gateway's current cost of each session in
        // minor units.
        val total = runBlocking { sessions.sumOf { repo.session(it).getOrThrow().currentCost!!.amountMinor } }
        val newest = runBlocking { repo.receipt(sessions.last()).getOrThrow() }
        // From here the gateway's receipts wait for a go, and it has none for the older session.
        val api = koin<ChargingApi>()
        val go = CompletableDeferred<Unit>()
        // Delegates every call to api, replacing only receipt.
        val slowReceipts = object : ChargingApi by api {
            override suspend fun receipt(id: String): Response<ReceiptDto> {
                go.await()
                if (id != sessions.first()) return api.receipt(id)
                // Replies with the gateway's error shape, so the app reads a not-found code.
                return Response.error(404, """{"error":{"code":"charging.not_found"}}""".toResponseBody())
            }
        }
        // Registered before history opens, so the screen's later ChargingRepository lookups get
        // the slowed api.
        loadKoinModules(module { single { ChargingRepository(slowReceipts, get()) } })
        waitText(text(R.string.nav_history))
        onNodeWithText(text(R.string.nav_history)).performClick()
        waitText(text(R.string.history_month_spent, formatMoney(total, "GEL")))

        waitText("Ortachala")
        // Opens the first Ortachala row. The receipt id checked after the release shows this row
        // is the newest session.
        onAllNodesWithText("Ortachala").onFirst().performClick()
        waitText(text(R.string.history_total_paid))
        for (none in listOf(R.string.receipt_none, R.string.receipt_pending)) onNodeWithText(text(none)).assertDoesNotExist()
        go.complete(Unit)
        waitText(text(R.string.receipt_rs_ge, newest.rsGeId))
        onNodeWithText(text(R.string.receipt_none)).assertDoesNotExist()

        downloadReceipt()
        // Content values of the last insert, which is the receipt just saved.
        val saved = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertEquals("receipt-${sessions.last()}.pdf", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("application/pdf", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE))

        Espresso.pressBack()
        // Waits until the detail's total line is gone, so the list is showing again.
        waitUntil(5_000) { onAllNodesWithText(text(R.string.history_total_paid)).fetchSemanticsNodes().isEmpty() }
        // The second Ortachala row is the older session, for which the gateway has no receipt.
        onAllNodesWithText("Ortachala")[1].performClick()
        waitText(text(R.string.receipt_none))
    }
}
