/*
 * Checks token upkeep in two phases. With the gateway issuing one-second access tokens, a login, a
 * wait past expiry and a me() call must succeed and leave a different access token stored. Koin is
 * then stopped and rebuilt through EvApplication.onCreate, and a launched MainActivity must show
 * the signed-in profile from the stored tokens. Logging out returns to the guest prompt and clears
 * the refresh token.
 */
package com.dalsanex.ev_charger.auth

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.EvApplication
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.TokenManager
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.data.repository.UserRepository
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn.Companion.TEST_EMAIL
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn.Companion.TEST_PASSWORD
import com.dalsanex.ev_charger.support.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/**
 * Job 7: calls carry the bearer and an expired one is refreshed on its 401; the tokens survive a
 * restart of the app, whose launch restores the session; logout clears it.
 */
@RunWith(RobolectricTestRunner::class)
class SessionUpkeepTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun refreshesOn401RestoresAfterRestartAndLogsOut() {
        // Saved so the finally block restores the gateway's token lifetime even when an assertion
        // fails.
        val lifetime = gateway.accessTokenSeconds
        gateway.accessTokenSeconds = 1
        try {
            runBlocking { koin<AuthRepository>().login(TEST_EMAIL, TEST_PASSWORD) }.getOrThrow()
            val expired = koin<TokenManager>().accessToken()
            // 1,200 ms is past the one-second lifetime, so the stored access token has expired
            // before me() runs.
            Thread.sleep(1_200)
            assertEquals(TEST_EMAIL, runBlocking { koin<UserRepository>().me() }.getOrThrow().email)
            // A different stored token shows the expired one was refreshed rather than reused.
            assertNotEquals(expired, koin<TokenManager>().accessToken())
        } finally {
            gateway.accessTokenSeconds = lifetime
        }

        // A new start of the app: Koin again from the application, then the launcher activity.
        stopKoin()
        ApplicationProvider.getApplicationContext<EvApplication>().onCreate()
        // use() closes the scenario when the block ends.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(str(R.string.nav_profile))
            compose.click(str(R.string.nav_profile))
            compose.waitForText(str(R.string.profile_logout))
            // performScrollTo brings the logout row into view before clicking it.
            compose.onNode(hasText(str(R.string.profile_logout)) and hasClickAction()).performScrollTo().performClick()
            compose.waitForText(str(R.string.map_search_hint))
            compose.click(str(R.string.nav_profile))
            compose.waitForText(str(R.string.guest_sign_in_title))
            // Polled, because clearing the stored tokens may finish after the screen has changed.
            eventually { koin<TokenManager>().refreshToken() == null }
        }
    }
}
