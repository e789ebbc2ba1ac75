package com.dalsanex.ev_charger.account

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/** The object of type [T] from the app's Koin graph. */
internal inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

/** The app's string [id]. */
internal fun str(id: Int): String = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

/**
 * Signs a new phone account (or [phone]) in through the app's AuthRepository with the code the
 * gateway issued, so a test leaves the shared test account alone. Returns the phone number.
 */
internal fun signInByPhone(gateway: GatewayStandIn, phone: String = "+99559" + Random.nextInt(1_000_000, 9_999_999)): String {
    val auth = koin<AuthRepository>()
    runBlocking {
        auth.requestCode(phone).getOrThrow()
        auth.verifyCode(phone, gateway.lastOtp(phone)!!).getOrThrow()
    }
    return phone
}

/** Opens [url] with a GET, as the user's browser tab would. */
internal fun visit(url: String) {
    val connection = URL(url).openConnection() as HttpURLConnection
    check(connection.responseCode == 200) { "GET $url: ${connection.responseCode}" }
    connection.disconnect()
}

/**
 * Runs the main looper, its clock kept in step with real time (Robolectric's clock stands still
 * otherwise, and with it frames and delays), until [condition] holds; fails after [timeoutMs].
 */
internal fun eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    var last = System.currentTimeMillis()
    while (!condition()) {
        val now = System.currentTimeMillis()
        check(now < end) { "not reached within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(10L, now - last)))
        last = now
        Thread.sleep(10)
    }
}

/** Waits until some node shows [text]. */
internal fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    eventually(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the node with the string [id], scrolls it into view where it is on a list, and clicks it. */
internal fun ComposeTestRule.click(id: Int) {
    waitForText(str(id))
    val node = onNodeWithText(str(id))
    runCatching { node.performScrollTo() }
    node.performClick()
}
