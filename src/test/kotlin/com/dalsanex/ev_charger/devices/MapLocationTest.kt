package com.dalsanex.ev_charger.devices

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.stubs.location.FusedLocationStandIn
import com.dalsanex.ev_charger.support.AppTest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.dalsanex.ev_charger.support.*

/** Routes Play services' fused location client to the stand-in, which reads Android's LocationManager. */
@Implements(LocationServices::class, isInAndroidSdk = false)
class ShadowLocationServices {
    // Robolectric intercepts the static LocationServices.getFusedLocationProviderClient, so the
    // replacement must be a real static method, which @JvmStatic on the companion function
    // provides.
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            FusedLocationStandIn.client(context)
    }
}

/**
 * Job 8's location: without permission the map keeps its default centre (Vake); with a fix at the
 * airport, "my location" centres the map there and the airport station's distance is 0.0 km.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class MapLocationTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun marker(name: String) = compose.onAllNodesWithContentDescription(name)

    private fun waitForMarker(name: String) =
        compose.waitUntil(10_000) { marker(name).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun mapCentresOnTheGivenLocationOnly() {
        val app = compose.activity.application
        // Before any permission the default centre shows Vake Park and leaves the airport out of
        // view, so its marker must not exist yet.
        waitForMarker("Vake Park")
        assertTrue(marker(AIRPORT).fetchSemanticsNodes().isEmpty())

        // Permissions are granted before the fix is simulated and the button is tapped, since
        // without them the map keeps its default centre.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 41.6693
            longitude = 44.9547
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        compose.onNodeWithContentDescription(app.getString(R.string.cd_my_location)).performClick()
        waitForMarker(AIRPORT)
        // Vake Park's marker vanishing alongside the airport's appearing shows the camera moved to
        // the fix rather than merely widening the view.
        assertTrue(marker("Vake Park").fetchSemanticsNodes().isEmpty())

        marker(AIRPORT).onFirst().performClick()
        // With the user standing at the airport fix, the station's sheet must read "0.0" km,
        // formatted through the same string resource the app uses.
        val distance = app.getString(R.string.station_distance_km, "0.0")
        compose.waitUntil(10_000) { compose.onAllNodesWithText(distance).fetchSemanticsNodes().isNotEmpty() }
    }

    private companion object {
        const val AIRPORT = "Tbilisi International Airport"
    }
}
