/*
 * Follows push handling from start to tap. The charging notification channel must exist before
 * anyone signs in, and signing in by phone must register this device's token with the gateway. A
 * delivered message posts one notification, and its content intent, handed to the running
 * activity, opens the named session's charging screen. A card enrollment and a started session are
 * created first so the message names a live session. The finally block stops that session even
 * when an assertion fails.
 */
package com.dalsanex.ev_charger.account

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.BillingRepository
import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.push.Push
import com.dalsanex.ev_charger.push.PushMessages
import com.dalsanex.ev_charger.stubs.gateway.STATIONS
import com.dalsanex.ev_charger.stubs.push.PushDelivery
import com.dalsanex.ev_charger.support.AppTest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.dalsanex.ev_charger.support.*

/**
 * Job 16: the charging channel exists after start, signing in registers the device with the
 * gateway, and a delivered message's notification, tapped, opens the charging flow of its session.
 */
@RunWith(RobolectricTestRunner::class)
class PushJobTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signInRegistersDeviceAndTappedNotificationOpensItsSession() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // Checked before sign-in, so the channel comes from application start alone.
        assertEquals(str(R.string.push_channel_charging), notifications.getNotificationChannel(Push.CHANNEL_CHARGING).name)

        val phone = signInByPhone(gateway)
        // The gateway must list exactly one token for this number, the one PushDelivery reports
        // for this app.
        eventually { gateway.devices(phone) == listOf(PushDelivery.token(app)) }

        // A card and a live session for the message to name.
        val enrollment = runBlocking { koin<BillingRepository>().startCardEnrollment(UUID.randomUUID().toString()).getOrThrow() }
        // Visiting the redirect URL completes the enrollment as the bank page would.
        visit(enrollment.redirectUrl!!)
        val station = STATIONS.last()
        val charging = koin<ChargingRepository>()
        val sessionId = runBlocking {
            // Tries connectors in order, skipping any whose start fails, and throws if none
            // starts.
            station.connectors.firstNotNullOf { charging.start(it.id, UUID.randomUUID().toString()).getOrNull() }
        }
        try {
            // Granted before the activity starts, so the delivered message is allowed to post its
            // notification.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            compose.waitForText(str(R.string.map_search_hint))
            val title = str(R.string.charging_session_title)
            // The title is absent before delivery, so it can only appear later because of the
            // tapped notification.
            assertTrue(compose.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty())

            PushDelivery.deliver(mapOf(PushMessages.KEY_SESSION_ID to sessionId, PushMessages.KEY_TITLE to "Charging"))
            // single() fails if no notification or more than one was posted.
            val posted = shadowOf(notifications).allNotifications.single()
            assertEquals(Push.CHANNEL_CHARGING, posted.channelId)
            // Passing the PendingIntent's saved intent to newIntent stands for the tap reaching
            // the existing activity.
            main.newIntent(shadowOf(posted.contentIntent).savedIntent)
            compose.waitForText(title)
            compose.onNodeWithText(station.name).assertExists()
        } finally {
            runBlocking { charging.stop(sessionId) }
        }
    }
}
