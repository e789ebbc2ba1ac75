/*
 * Drives email sign-in through a launched MainActivity. Submitting with both fields blank must
 * show the empty-fields error; the test account's credentials then sign in, and the profile shows
 * its email. The support helpers wait for each screen's text before acting.
 */
package com.dalsanex.ev_charger.auth

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn
import com.dalsanex.ev_charger.support.AppTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/** Job 5: email sign-in; blank fields show their error, the test account signs in. */
@RunWith(RobolectricTestRunner::class)
class EmailSignInTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signsInWithEmailAfterTheBlankFieldError() {
        compose.openSignIn()
        compose.click(str(R.string.auth_continue_email))
        compose.click(str(R.string.auth_email_signin))
        // Nothing has been typed yet, so both fields are blank.
        compose.waitForText(str(R.string.err_empty_fields))

        compose.field(str(R.string.auth_email_label)).performTextInput(GatewayStandIn.TEST_EMAIL)
        compose.field(str(R.string.auth_password_label)).performTextInput(GatewayStandIn.TEST_PASSWORD)
        compose.click(str(R.string.auth_email_signin))
        // The profile tab label appears once sign-in leaves the auth screens.
        compose.waitForText(str(R.string.nav_profile))
        compose.click(str(R.string.nav_profile))
        compose.waitForText(str(R.string.profile_logout))
        // Matched as a substring, so the email may sit inside longer text.
        compose.waitFor(hasText(GatewayStandIn.TEST_EMAIL, substring = true))
    }
}
