/*
 * With no account, the map shows the gateway's stations, and the history, payment and profile tabs
 * each show the guest sign-in prompt. Continuing to browse returns to the map; the prompt's
 * sign-in action opens the landing screen with phone and email choices. createAndroidComposeRule
 * launches MainActivity before the test body runs.
 */
package com.dalsanex.ev_charger.auth

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.support.AppTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/** Job 3: a guest browses the map; the other tabs show the sign-in prompt, which leads to sign-in. */
@RunWith(RobolectricTestRunner::class)
class GuestBrowseTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun guestBrowsesTheMapAndIsAskedToSignInElsewhere() {
        // The map loads the gateway's stations without an account.
        compose.waitFor(hasContentDescription("Vake Park"))
        // Tabs are switched one after another, and the prompt must show on each.
        for (tab in listOf(R.string.nav_history, R.string.nav_payment, R.string.nav_profile)) {
            compose.click(str(tab))
            compose.onNodeWithText(str(R.string.guest_sign_in_title)).assertExists()
        }
        // Dismissing the prompt must lead back to the map, marked by its search hint.
        compose.click(str(R.string.guest_continue_browsing))
        compose.waitForText(str(R.string.map_search_hint))
        compose.click(str(R.string.nav_history))
        // The prompt from another tab leads to the same landing screen.
        compose.click(str(R.string.guest_sign_in_action))
        compose.waitForText(str(R.string.auth_landing_title))
        compose.onNodeWithText(str(R.string.auth_continue_phone)).assertExists()
        compose.onNodeWithText(str(R.string.auth_continue_email)).assertExists()
    }
}
