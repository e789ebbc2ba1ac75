package com.dalsanex.ev_charger.devices

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.TokenManager
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.ui.auth.AuthViewModel
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/**
 * Job 6: with the placeholder client id the Google button ends in the failed sign-in text; a
 * server auth code handed to the screen's AuthViewModel signs in the gateway's Google account, and
 * the tokens are in the encrypted store that a restart reads.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(value: String) = compose.onAllNodesWithText(value, substring = '@' in value)

    private fun waitFor(value: String) = compose.waitUntil(10_000) { text(value).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(id: Int) = compose.activity.getString(id).let { waitFor(it); text(it).onFirst().performClick() }

    @Test
    fun googleFailsWithoutPlayServicesThenAServerCodeSignsIn() {
        tap(R.string.nav_profile)
        tap(R.string.guest_sign_in_action)
        tap(R.string.auth_continue_google)
        waitFor(compose.activity.getString(R.string.err_unknown))

        val store = compose.activity.viewModelStore
        val model = store.keys().mapNotNull { store[it] as? AuthViewModel }.single()
        compose.runOnUiThread { model.signInWithGoogle("4/consent-server-code") }
        tap(R.string.nav_profile)
        waitFor(GatewayStandIn.GOOGLE_EMAIL)
        assertNotNull(TokenManager(compose.activity).refreshToken())
    }
}
