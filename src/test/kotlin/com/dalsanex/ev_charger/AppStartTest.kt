/*
 * Launches MainActivity through the compose rule and checks that the first screen is the map tab.
 * It does this by waiting for the map's search hint and then finding the map's navigation label.
 */
package com.dalsanex.ev_charger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.support.AppTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app starts from the manifest to its first screen, the map a guest can browse. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheMapTab() {
        val context = ApplicationProvider.getApplicationContext<EvApplication>()
        // waitUntil fails the test if the hint has not appeared within 10 s.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(context.getString(R.string.map_search_hint)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(context.getString(R.string.nav_map)).assertExists()
    }
}
