package com.dalsanex.ev_charger.map

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.charging.RUSTAVELI
import com.dalsanex.ev_charger.charging.RUSTAVELI_TYPE2
import com.dalsanex.ev_charger.charging.station
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.data.repository.BillingRepository
import com.dalsanex.ev_charger.support.AppTest
import java.net.URL
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.dalsanex.ev_charger.support.*

/**
 * Job 12: a signed-in rider with an approved card reserves the sheet's free connector, sees the
 * hold's countdown, can still start on it while another rider sees it taken, cancels it, and a
 * hold that runs out leaves the sheet by itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReservationJobTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun reserveCountdownCancelAndExpiry() {
        // A fresh rider signs in by phone and approves a card on the bank page.
        val phone = "+99557" + Random.nextInt(1_000_000, 9_999_999)
        signInByPhone(gateway, phone)
        addCard()
        val held = hasText(str(R.string.reserve_held, ""), substring = true)
        val reserve = hasText(str(R.string.reserve_cta)) and isEnabled()
        val before = gateway.reservationMillis
        try {
            withMainActivity { activity ->
                // Rustaveli Avenue: its CCS socket is busy, so the sheet selects the free Type 2.
                compose.waitFor(marker("Rustaveli Avenue"))
                compose.onNode(marker("Rustaveli Avenue")).performClick()
                compose.waitFor(reserve)
                compose.onNode(reserve).performClick()
                compose.waitFor(held)
                // A 15-minute hold counts down as m:ss.
                val shown = compose.onNode(held).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
                assertTrue(shown, Regex(Regex.escape(str(R.string.reserve_held, "")) + "1[45]:\\d\\d").matches(shown))

                // The reloaded sheet lets its holder start; another rider gets it as not startable.
                mapViewModel(activity).retryDetail()
                compose.waitForIdle()
                compose.waitFor(hasText(str(R.string.cta_start_charging)) and isEnabled())
                signInByPhone(gateway)
                assertFalse(station(RUSTAVELI).connectors.first { it.id == RUSTAVELI_TYPE2 }.status.isStartable)
                signInByPhone(gateway, phone)

                compose.onNodeWithText(str(R.string.reserve_cancel)).performClick()
                compose.waitGone(held)
                compose.waitFor(reserve)

                gateway.reservationMillis = 6_000
                compose.onNode(reserve).performClick()
                compose.waitFor(held)
                compose.waitGone(held)
                compose.waitFor(reserve)
            }
        } finally {
            gateway.reservationMillis = before
        }
    }
}
