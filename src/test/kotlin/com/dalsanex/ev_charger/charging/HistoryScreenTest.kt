package com.dalsanex.ev_charger.charging

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.util.formatMoney
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import com.dalsanex.ev_charger.support.*

/** Job 13 on screen: the month's total, a session's receipt in its detail, and the receipt saved as a PDF. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfEngineStandIn::class])
class HistoryScreenTest : AppTest() {
    private val compose = createAndroidComposeRule<MainActivity>()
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
        val total = runBlocking { sessions.sumOf { repo.session(it).getOrThrow().currentCost!!.amountMinor } }
        val newest = runBlocking { repo.receipt(sessions.last()).getOrThrow() }
        waitText(text(R.string.nav_history))
        onNodeWithText(text(R.string.nav_history)).performClick()
        waitText(text(R.string.history_month_spent, formatMoney(total, "GEL")))

        waitText("Ortachala")
        onAllNodesWithText("Ortachala").onFirst().performClick()
        waitText(text(R.string.receipt_rs_ge, newest.rsGeId))

        val resolver = activity.contentResolver
        val pdf = ByteArrayOutputStream()
        @Suppress("DEPRECATION") shadowOf(resolver).setNextDatabaseIdForInserts(0)
        shadowOf(resolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), pdf)
        onNodeWithText(text(R.string.download_receipt)).performScrollTo().performClick()
        waitForIdle()
        assertEquals(text(R.string.receipt_saved), ShadowToast.getTextOfLatestToast())
        val saved = shadowOf(resolver).insertStatements.last().contentValues
        assertEquals("receipt-${sessions.last()}.pdf", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("application/pdf", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(pdf.size() > 0)
    }
}
