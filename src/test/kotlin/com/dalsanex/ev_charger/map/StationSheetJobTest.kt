package com.dalsanex.ev_charger.map

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.network.StationApi
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.ui.map.Station
import com.dalsanex.ev_charger.ui.map.TAG_SHEET_CONNECTORS
import com.dalsanex.ev_charger.ui.map.TAG_SHEET_RETRY
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.dalsanex.ev_charger.support.*

/**
 * Job 9: a tapped marker opens the station sheet; a network failure offers Retry, which then loads
 * the detail with its connectors and tariffs; Directions starts a maps intent; an unknown station
 * reads "not found" without Retry.
 */
@RunWith(RobolectricTestRunner::class)
class StationSheetJobTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun sheetDetailDirectionsAndRetry() {
        // The station API's transport can be switched off, as a phone losing its connection.
        val offline = AtomicBoolean(false)
        // Throwing IOException acts as a dropped connection; otherwise the request proceeds
        // unchanged.
        val cut = Interceptor { if (offline.get()) throw IOException("offline") else it.proceed(it.request()) }
        // Registered before withMainActivity launches the activity, so the map's station calls go
        // through the switchable client.
        loadKoinModules(module {
            single<StationApi> {
                Retrofit.Builder().baseUrl(gateway.baseUrl)
                    .client(get<OkHttpClient>().newBuilder().addInterceptor(cut).build())
                    .addConverterFactory(get<Json>().asConverterFactory("application/json".toMediaType()))
                    .build().create(StationApi::class.java)
            }
        })
        withMainActivity { activity ->
            compose.waitFor(marker("Vake Park"))
            // Cut only after the markers show, so the map loads and only the detail request fails.
            offline.set(true)
            compose.onNode(marker("Vake Park")).performClick()
            compose.waitForText(str(R.string.err_network))
            // The connection is restored before Retry is tapped, so the retried load reaches the
            // gateway.
            offline.set(false)
            compose.onNodeWithTag(TAG_SHEET_RETRY).performClick()

            // Detail: the three sockets, each with its per-kWh tariff.
            compose.waitFor(hasTestTag(TAG_SHEET_CONNECTORS))
            listOf("CCS 2", "CHAdeMO", "Type 2").forEach { compose.onNode(hasText(it)).assertExists() }
            // One "/kWh" tariff text per socket gives exactly three.
            assertEquals(3, compose.onAllNodes(hasText("/kWh", substring = true)).fetchSemanticsNodes().size)

            compose.onNodeWithText(str(R.string.station_directions)).performClick()
            // The Directions tap must have started an activity; the shadow returns the intent it
            // recorded.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The destination carries the station's coordinates as latitude,longitude.
            assertEquals("https://www.google.com/maps/dir/?api=1&destination=41.7109,44.7456", intent.dataString)

            val map = mapViewModel(activity)
            // Closes the current sheet before opening a station the gateway does not have.
            map.onSheetDismissed()
            // A random UUID names no station the gateway knows, so the detail load ends in not
            // found.
            map.onStationTapped(Station(UUID.randomUUID().toString(), "Gone", LatLng(41.71, 44.77), 0, 0))
            compose.waitForText(str(R.string.station_not_found))
            // Unlike the network error, not found offers no Retry.
            compose.onNodeWithTag(TAG_SHEET_RETRY).assertDoesNotExist()
        }
    }
}
