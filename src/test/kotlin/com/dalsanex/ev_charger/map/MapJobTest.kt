package com.dalsanex.ev_charger.map

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.support.AppTest
import com.google.android.gms.maps.model.LatLng
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.dalsanex.ev_charger.support.*

/**
 * Job 8: the map stand-in reports its bounds and shows the gateway's stations in view as markers;
 * the search finds a station outside the view; a connector filter narrows the markers; the sheet's
 * distance follows the user's location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MapJobTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun stationsInViewSearchFilterAndDistance() {
        // Around Vake: three of the stand-in's stations; the airport lies outside the view.
        compose.waitFor(marker("Vake Park"))
        compose.waitFor(marker("Rustaveli Avenue"))
        compose.waitFor(marker("Saburtalo, Pekini Avenue"))
        compose.onNode(marker("Tbilisi International Airport")).assertDoesNotExist()

        // Search covers the whole network; the address search beside it must not break it.
        val search = compose.onNode(hasSetTextAction())
        search.performTextInput("airport")
        compose.waitForText("Tbilisi International Airport")
        search.performTextClearance()
        search.performTextInput("nowhere")
        compose.waitForText(str(R.string.map_search_no_results))
        search.performImeAction()
        search.performTextClearance()

        // Only Vake Park has a CHAdeMO socket in view.
        compose.onNodeWithContentDescription(str(R.string.cd_filter)).performClick()
        compose.onNodeWithText("CHAdeMO").performClick()
        compose.onNodeWithText(str(R.string.filter_show_results)).performClick()
        compose.waitGone(marker("Rustaveli Avenue"))
        compose.onNode(marker("Saburtalo, Pekini Avenue")).assertDoesNotExist()
        compose.onNode(marker("Vake Park")).performClick()

        // 1.7 km from the default position in Vake, 0.0 km once the user stands at the station.
        compose.waitForText(str(R.string.station_distance_km, "1.7"))
        mapViewModel(compose.activity).setUserLocation(LatLng(41.7109, 44.7456))
        compose.waitForText(str(R.string.station_distance_km, "0.0"))
    }
}
