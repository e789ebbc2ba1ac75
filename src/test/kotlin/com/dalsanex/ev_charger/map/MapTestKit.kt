package com.dalsanex.ev_charger.map

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.ui.map.MapViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import com.dalsanex.ev_charger.support.*

/** The map stand-in's marker of the station named [name]. */
fun marker(name: String): SemanticsMatcher = hasContentDescription(name) and hasClickAction()

/** Waits until a node matching [matcher] shows. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node matches [matcher]. */
fun ComposeTestRule.waitGone(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

/** Waits until [text] shows. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) = waitFor(hasText(text), timeoutMs)

/** The MapViewModel the map screen of [activity] holds (Koin's view model in the activity's store). */
fun mapViewModel(activity: ComponentActivity): MapViewModel = activity.getViewModel()

/** Launches the manifest's MainActivity and hands it to [block]. */
fun <T> withMainActivity(block: (MainActivity) -> T): T =
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        block(activity)
    }
