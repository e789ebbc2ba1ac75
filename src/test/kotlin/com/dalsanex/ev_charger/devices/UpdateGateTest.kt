package com.dalsanex.ev_charger.devices

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.EvApplication
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.support.AppTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.dalsanex.ev_charger.support.*

/**
 * Job 2: the gateway's minimum version above the installed 3 blocks the app with the "update
 * required" screen, whose action (no Play Store here) opens the store listing; a minimum of 3 lets
 * the app through to the map.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateGateTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<EvApplication>()

    private fun waitForText(id: Int) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun blocksBelowTheMinimumAndOpensTheStore() {
        try {
            // 4 is above the installed version, so this launch must stop at the update screen.
            gateway.setMinVersion(4)
            ActivityScenario.launch(MainActivity::class.java).use {
                waitForText(R.string.update_required_title)
                val started = shadowOf(app)
                // Drains every activity start recorded so far, so the intent read after the click
                // is the one the button started.
                while (started.nextStartedActivity != null) Unit
                compose.onNodeWithText(app.getString(R.string.update_required_cta)).performClick()
                // waitForIdle inside the poll lets the click's work finish; peek leaves the intent
                // queued for the next line to take.
                compose.waitUntil(10_000) { compose.waitForIdle(); started.peekNextStartedActivity() != null }
                val intent = started.nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("market://details?id=${app.packageName}", intent.dataString)
            }
            gateway.setMinVersion(3)
            ActivityScenario.launch(MainActivity::class.java).use { waitForText(R.string.map_search_hint) }
        } finally {
            // Restores the minimum to 1 even when an assertion fails, so the raised minimum does
            // not outlive this test.
            gateway.setMinVersion(1)
        }
    }
}
