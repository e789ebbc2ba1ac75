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

        // Signed in again, a new launch restores the session; deleting the account signs out.
        signInByPhone(gateway, phone)
        main.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.click(R.string.nav_profile)
        assertTrue(gateway.devices(phone).isNotEmpty())
        compose.click(R.string.profile_delete_account)
        compose.click(R.string.profile_delete_confirm_action)
        compose.waitForText(str(R.string.map_search_hint))
        assertFalse(koin<AuthRepository>().hasSession.value)
        assertTrue(gateway.devices(phone).isEmpty())
    }

    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(str(label)))
}
