package com.dalsanex.ev_charger.auth

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.R
import org.koin.core.context.GlobalContext
import com.dalsanex.ev_charger.support.*

/** Waits until a node matching [matcher] is on screen. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [text] to show. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) = waitFor(hasText(text), timeoutMs)

/** Clicks the clickable node showing [text]. */
fun ComposeTestRule.click(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

/** The text field labelled [label]. */
fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** From the guest's map: the profile tab's sign-in prompt opens the sign-in landing screen. */
fun ComposeTestRule.openSignIn() {
    waitForText(str(R.string.map_search_hint))
    click(str(R.string.nav_profile))
    click(str(R.string.guest_sign_in_action))
    waitForText(str(R.string.auth_landing_title))
}

