package com.dalsanex.ev_charger.auth

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.TokenManager
import com.dalsanex.ev_charger.support.AppTest
import kotlin.random.Random
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/**
 * Job 4: phone sign-in. A number sent with the default country, then "change number", a country
 * from the picker, the number grouped as typed, a wrong code's error, resend, and the code the
 * gateway issued signs in.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneSignInTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun sendCode(shown: String) {
        compose.click(str(R.string.auth_send_code))
        compose.waitForText(str(R.string.auth_otp_sent_to, shown))
    }

    private fun typeCode(code: String) = compose.onNode(hasSetTextAction()).performTextInput(code)

    @Test
    fun signsInWithTheIssuedCode() {
        compose.openSignIn()
        compose.click(str(R.string.auth_continue_phone))

        // Georgia by default; then change the number.
        val ge = "555" + Random.nextInt(1_000_000).toString().padStart(6, '0')
        compose.field(str(R.string.auth_phone_label)).performTextInput(ge)
        sendCode("+995 ${ge.take(3)} ${ge.substring(3, 5)} ${ge.substring(5, 7)} ${ge.takeLast(2)}")
        compose.onNodeWithContentDescription(str(R.string.auth_back)).performClick()
        compose.waitForText(str(R.string.auth_phone_step_title))

        // Poland from the picker (by its calling code); the number is grouped as typed.
        compose.onNodeWithContentDescription(str(R.string.cd_select_country)).performClick()
        compose.waitForText(str(R.string.country_picker_title))
        compose.onNode(hasSetTextAction() and !hasText(str(R.string.auth_phone_label))).performTextInput("48")
        compose.click("+48")
        compose.waitUntil { compose.onAllNodes(hasText(str(R.string.country_picker_title))).fetchSemanticsNodes().isEmpty() }
        val pl = "512" + Random.nextInt(1_000_000).toString().padStart(6, '0')
        val grouped = "${pl.take(3)} ${pl.substring(3, 6)} ${pl.takeLast(3)}"
        compose.field(str(R.string.auth_phone_label)).performTextInput(pl)
        compose.field(str(R.string.auth_phone_label)).assert(hasText(grouped))
        sendCode("+48 $grouped")

        // A wrong code shows its error; resend issues a new code, which signs in.
        val first = gateway.lastOtp("+48$pl")!!
        typeCode(first.dropLast(1) + ((first.last() - '0' + 1) % 10))
        compose.waitForText(str(R.string.auth_otp_invalid))
        compose.mainClock.advanceTimeBy(61_000)
        compose.click(str(R.string.auth_resend))
        compose.waitUntil(10_000) {
            gateway.lastOtp("+48$pl") != first &&
                compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        typeCode(gateway.lastOtp("+48$pl")!!)

        compose.waitForText(str(R.string.nav_profile))
        compose.click(str(R.string.nav_profile))
        compose.waitForText(str(R.string.profile_logout))
        assertNotNull(koin<TokenManager>().refreshToken())
    }
}
