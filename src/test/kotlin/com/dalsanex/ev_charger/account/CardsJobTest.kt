/*
 * Drives the payment tab of a MainActivity built under Robolectric, adds two cards through the
 * bank page, then makes the second default and removes it. The stored list is read through
 * BillingRepository to check each UI step. signInByPhone provides the session first. Each card
 * addition consents in the UI, takes the ACTION_VIEW intent the app started, visits its URL to
 * approve, and pauses and resumes the activity before pressing done. The default and removal steps
 * use eventually, because the list reloads asynchronously and the rows are disabled until it has.
 */
package com.dalsanex.ev_charger.account

import android.app.Application
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.BillingRepository
import com.dalsanex.ev_charger.support.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.dalsanex.ev_charger.support.*

/** Job 14: payment cards are added through the bank page, then one is made default and one removed. */
@RunWith(RobolectricTestRunner::class)
class CardsJobTest : AppTest() {
    // The empty rule launches nothing; the test builds the activity itself so it can pause and
    // resume it between card additions.
    @get:Rule
    val compose = createEmptyComposeRule()

    // Read on each access; its Robolectric shadow holds the queue of activities the app started.
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun addsCardsThroughTheBankPageSetsDefaultAndRemoves() {
        signInByPhone(gateway)
        // setup() takes the activity through create, start and resume, so the rule finds its
        // Compose content.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.click(R.string.nav_payment)
        addCardThroughBank(main)
        addCardThroughBank(main)
        val billing = koin<BillingRepository>()
        fun cards() = runBlocking { billing.paymentMethods().getOrThrow() }
        // Destructuring needs at least two cards; in the list they come back in the order they
        // were added.
        val (first, second) = cards()
        assertTrue(first.isDefault && !second.isDefault)

        compose.click(R.string.cards_set_default)
        // The second card reaching the head of the list means the repository orders the default
        // card first.
        eventually { cards().first().id == second.id }
        // The rows are enabled again once the list reloaded, the new default first.
        val remove = hasText(str(R.string.cards_remove)) and isEnabled()
        eventually { compose.onAllNodes(remove).fetchSemanticsNodes().size == 2 }

        // Index 0 is the top row, the new default (the second card), so removing it should leave
        // only the first card.
        compose.onAllNodes(remove)[0].performClick()
        // The confirmation dialog has its own remove button; restricting the match to the dialog
        // avoids also matching the row buttons behind it.
        compose.onNode(hasText(str(R.string.cards_remove)) and hasAnyAncestor(isDialog())).performClick()
        eventually { compose.onAllNodesWithText(str(R.string.cards_remove)).fetchSemanticsNodes().size == 1 }
        assertEquals(listOf(first.id), cards().map { it.id })
    }

    /** Consents, checks the Custom Tab opened on the bank page, approves there and returns to the app. */
    private fun addCardThroughBank(main: ActivityController<MainActivity>) {
        compose.click(R.string.cards_add_card)
        compose.click(R.string.cards_consent_action)
        // A var because the lambda assigns it; after the wait it is read with non-null assertions.
        var tab: Intent? = null
        eventually {
            compose.waitForIdle()
            // Pulls started intents until the queue returns null, dropping any that are not
            // ACTION_VIEW, so the second call sees only later intents.
            tab = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            tab != null
        }
        // EXTRA_SESSION marks a Custom Tabs intent rather than a plain view intent.
        assertTrue(tab!!.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertTrue(tab!!.dataString!!.startsWith(gateway.baseUrl))
        visit(tab!!.dataString!!)
        // Pausing and resuming stands for the user coming back from the tab before pressing done.
        main.pause().resume()
        compose.click(R.string.cards_done)
    }
}
