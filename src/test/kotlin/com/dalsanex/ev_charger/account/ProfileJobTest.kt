package com.dalsanex.ev_charger.account

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.data.repository.UserRepository
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.util.AppLocale
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/**
 * Job 15: the profile shows the user and the push row, edits the name (a missing first name is
 * refused), switches the language, logs out, and after a new sign-in deletes the account.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileJobTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun profileEditsNameLanguageLogsOutAndDeletesAccount() {
        val phone = signInByPhone(gateway)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.click(R.string.nav_profile)
        compose.waitForText(phone)
        compose.onNodeWithText(str(R.string.profile_push_notifications)).assertExists()

        compose.click(R.string.profile_edit)
        compose.click(R.string.personal_info_full_name)
        field(R.string.profile_last_name).performTextInput("Beridze")
        compose.click(R.string.action_save)
        compose.waitForText(str(R.string.profile_first_name_required))
        field(R.string.profile_first_name).performTextInput("Nino")
        compose.click(R.string.action_save)
        compose.waitForText("Nino Beridze", 15_000)
        val me = runBlocking { koin<UserRepository>().me().getOrThrow() }
        assertEquals("Nino Beridze", "${me.firstName} ${me.lastName}")
        eventually { compose.onAllNodesWithText(str(R.string.action_save)).fetchSemanticsNodes().isEmpty() }
        main.get().onBackPressedDispatcher.onBackPressed()

        compose.click(R.string.profile_language)
        compose.onNodeWithText("ქართული").performClick()
        eventually { main.get().resources.configuration.locales[0].language == "ka" }
        assertEquals("ka", AppLocale.current(ApplicationProvider.getApplicationContext<Application>()))
        // The profile shows in Georgian (its logout row), and picking English brings English back.
        compose.waitForText("გასვლა")
        compose.onNodeWithText("ენა").performClick()
        compose.onNodeWithText("English").performClick()
        compose.waitForText(str(R.string.profile_logout))

        compose.click(R.string.profile_logout)
        compose.waitForText(str(R.string.map_search_hint))
        assertFalse(koin<AuthRepository>().hasSession.value)

        // Another number signs in within the same run: Profile shows that account, not the last.
        val other = signInOnScreen()
        compose.click(R.string.nav_profile)
        compose.waitForText(other)
        assertTrue(compose.onAllNodesWithText("Nino Beridze").fetchSemanticsNodes().isEmpty())

        // A new launch restores the session; deleting the account signs out.
        main.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.click(R.string.nav_profile)
        assertTrue(gateway.devices(other).isNotEmpty())
        compose.click(R.string.profile_delete_account)
        compose.click(R.string.profile_delete_confirm_action)
        compose.waitForText(str(R.string.map_search_hint))
        assertFalse(koin<AuthRepository>().hasSession.value)
        assertTrue(gateway.devices(other).isEmpty())

        // The next account's Profile opens and stays signed in.
        val next = signInOnScreen()
        compose.click(R.string.nav_profile)
        compose.waitForText(next)
        assertTrue(runCatching { eventually(3_000) { !koin<AuthRepository>().hasSession.value } }.isFailure)
    }

    /** Signs a new number in through the app's phone screens, from the guest's prompt; returns it. */
    private fun signInOnScreen(): String {
        // 555 numbers are all valid Georgian mobiles (594..., say, is not, and Send code stays off).
        val phone = "+995555" + Random.nextInt(100_000, 999_999)
        compose.click(R.string.nav_profile)
        compose.click(R.string.guest_sign_in_action)
        compose.click(R.string.auth_continue_phone)
        field(R.string.auth_phone_label).performTextInput(phone.removePrefix("+995"))
        compose.click(R.string.auth_send_code)
        eventually { gateway.lastOtp(phone) != null }
        compose.onNode(hasSetTextAction()).performTextInput(gateway.lastOtp(phone)!!)
        compose.waitForText(str(R.string.map_search_hint))
        return phone
    }

    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(str(label)))
}
