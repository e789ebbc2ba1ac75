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
import com.dalsanex.ev_charger.support.*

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
