package com.dalsanex.ev_charger.charging

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.data.repository.BillingRepository
import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.data.repository.StationRepository
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn
import com.dalsanex.ev_charger.ui.map.Station
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.dalsanex.ev_charger.support.*

// Steps shared by the charging and history tests, all through the app's own Koin objects.

/** Ids in the stand-in's seed numbering of chargers and sockets; each test charges on its own socket. */
private fun seed(n: Int) = "7e1a9c00-0000-4000-8000-%012d".format(n)
val MTSKHETA = seed(9)
val MTSKHETA_CCS = seed(901)
val MTSKHETA_TYPE2 = seed(902)
val DIDUBE = seed(7)
val DIDUBE_NACS = seed(701)
val DIDUBE_CCS1 = seed(702)
val ORTACHALA = seed(5)
val ORTACHALA_TYPE2 = seed(501)
val RUSTAVELI = seed(2)
val RUSTAVELI_TYPE2 = seed(202)
val SABURTALO = seed(3)
val SABURTALO_CCS = seed(302)

/** A string of the running activity. */
fun AndroidComposeTestRule<*, MainActivity>.text(id: Int, vararg args: Any): String = activity.getString(id, *args)

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitText(text: String) = waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** A station as the map's sheet gets it. */
fun station(id: String): Station = runBlocking { koin<StationRepository>().stationDetail(id).getOrThrow() }

/** Runs [block] with sessions that start in 0.3 s and charge a minute each second, then restores the gateway. */
fun <T> GatewayStandIn.fast(block: () -> T): T {
    val saved = Triple(speed, stepMillis, sampleMillis)
    speed = 60.0; stepMillis = 300; sampleMillis = 200
    try {
        return block()
    } finally {
        speed = saved.first; stepMillis = saved.second; sampleMillis = saved.third
    }
}

/** Charges on [connectorId] through ChargingRepository until settled, or stops it while starting ([settle] false). */
fun chargeOnce(connectorId: String, settle: Boolean = true): String = runBlocking {
    val repo = koin<ChargingRepository>()
    val id = repo.start(connectorId, UUID.randomUUID().toString()).getOrThrow()
    suspend fun until(state: String) {
        repeat(200) { if (repo.session(id).getOrThrow().state == state) return else delay(50) }
        error("session $id never $state")
    }
    if (settle) until("active").also { delay(500) }
    repo.stop(id).getOrThrow()
    until(if (settle) "settled" else "failed")
    id
}

/**
 * Taps the receipt download on the open screen and checks the saved toast and the PDF the app
 * saved to Downloads: one with a single page.
 */
fun AndroidComposeTestRule<*, MainActivity>.downloadReceipt() {
    val resolver = activity.contentResolver
    val pdf = ByteArrayOutputStream()
    @Suppress("DEPRECATION") shadowOf(resolver).setNextDatabaseIdForInserts(0)
    shadowOf(resolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), pdf)
    onNodeWithText(text(R.string.download_receipt)).performScrollTo().performClick()
    waitForIdle()
    assertEquals(text(R.string.receipt_saved), ShadowToast.getTextOfLatestToast())
    val saved = pdf.toString(Charsets.US_ASCII)
    assertTrue(saved.startsWith("%PDF-") && saved.trimEnd().endsWith("%%EOF"))
    assertTrue("/Count 1 " in saved)
}
