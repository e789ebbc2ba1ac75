/*
 * Runs the restored-session journey through MainActivity's Compose UI. The RuleChain runs
 * earlierRun before the compose rule launches the activity, so the session it starts is already
 * stored when the UI comes up. sessionId carries that session's correlation id from the setup into
 * the test. The test waits for the charging screen, minimises it, reopens it from the capsule,
 * stops it, and matches the receipt id on screen with the repository's. It then saves the PDF and
 * returns to the map, where the capsule and the stored session must both be gone.
 */
package com.dalsanex.ev_charger.charging

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.ChargingStore
import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.ui.map.ChargingPhase
import com.dalsanex.ev_charger.ui.map.ChargingViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/**
 * Job 11 on screen: a session of an earlier run is restored, minimised to the capsule, reopened and
 * stopped, and its receipt saved as a PDF.
 */
@RunWith(RobolectricTestRunner::class)
class ChargingFlowTest : AppTest() {
    private val compose = createAndroidComposeRule<MainActivity>()
    // Empty until earlierRun's before sets it. The test body reads it only after that has run.
    private var sessionId = ""

    /** Before the app starts: a rider with a card started charging in a run that then ended. */
    private val earlierRun = object : ExternalResource() {
        override fun before() {
            signInByPhone(gateway)
            addCard()
            // A throwaway ViewModelStore owns this view model. Clearing it below ends the view
            // model before any activity exists, leaving only what it stored.
            val owner = ViewModelStore()
            val vm = ViewModelProvider.create(owner, viewModelFactory { initializer { koin<ChargingViewModel>() } })[ChargingViewModel::class]
            val station = station(DIDUBE)
            vm.start(station, station.connectors.first { it.id == DIDUBE_NACS })
            // Waits for ACTIVE so the correlation id is set before it is read.
            eventually { vm.state.value?.phase == ChargingPhase.ACTIVE }
            sessionId = vm.state.value!!.correlationId!!
            owner.clear()
        }
    }

    // outerRule makes earlierRun's before finish first. Only then does the compose rule launch the
    // activity.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(earlierRun).around(compose)

    @Test
    fun restoredSessionMinimisesReopensAndStopsToItsReceipt() = with(compose) {
        waitText(text(R.string.charging_stop))
        onNodeWithText(text(R.string.charging_minimize)).performClick()
        // Once the screen is minimised, the capsule is found on the map by this content
        // description.
        val capsule = text(R.string.charging_capsule_open_hint)
        waitText(text(R.string.nav_map))
        onNodeWithContentDescription(capsule).performClick()

        waitText(text(R.string.charging_stop))
        onNodeWithText(text(R.string.charging_stop)).performClick()
        onNodeWithText(text(R.string.stop_dialog_confirm)).performClick()
        val repo = koin<ChargingRepository>()
        // Polls until the receipt can be fetched, then reads its rsGeId so the on-screen receipt
        // line can be matched exactly.
        eventually { runBlocking { repo.receipt(sessionId).isSuccess } }
        val rsGe = runBlocking { repo.receipt(sessionId).getOrThrow().rsGeId }
        waitText(text(R.string.receipt_rs_ge, rsGe))
        downloadReceipt()

        onNodeWithText(text(R.string.back_to_map)).performClick()
        // Leaving the receipt removes the capsule. The store must hold no session afterwards.
        waitUntil(5_000) { onAllNodesWithContentDescription(capsule).fetchSemanticsNodes().isEmpty() }
        assertNull(koin<ChargingStore>().load())
    }
}
