/*
 * Exercises the QR flow without a real scan. The scan button reaches only the unavailable state
 * here, so the test hands text straight to openScannedText with the map's MapViewModel. Its
 * Boolean result says whether the text was taken as a charger code. The model's uiState then shows
 * which station the sheet loaded and which connector it should select.
 */
package com.dalsanex.ev_charger.map

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.ui.map.DetailUi
import com.dalsanex.ev_charger.ui.scan.openScannedText
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/**
 * Job 10: without a camera the scanner shows its unavailable state; a charger's scanned text
 * opens its station's sheet on that connector; foreign text opens nothing and an unknown
 * charger shows the scan error.
 */
@RunWith(RobolectricTestRunner::class)
class ScanJobTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun scannedTextOpensItsConnector() {
        compose.waitForText(str(R.string.map_search_hint))
        compose.onNodeWithContentDescription(str(R.string.cd_scan_qr)).performClick()
        // With no camera the scanner shows its unavailable screen; closing it must return to the
        // map before the text checks start.
        compose.waitForText(str(R.string.scan_unavailable_title))
        compose.onNodeWithContentDescription(str(R.string.cd_close)).performClick()
        compose.waitForText(str(R.string.map_search_hint))

        val map = mapViewModel(compose.activity)
        assertFalse(openScannedText("https://example.com/menu", map))
        // A random UUID is accepted as a charger code, so the call returns true. The gateway knows
        // no such connector, so the scan error appears instead of a sheet.
        assertTrue(openScannedText(UUID.randomUUID().toString(), map))
        compose.waitForText(str(R.string.scan_not_found_title))
        compose.onNodeWithText(str(R.string.scan_dismiss)).performClick()
        compose.waitGone(hasText(str(R.string.scan_not_found_title)))

        // The airport charger's third socket (Type 2), off the current view.
        val connector = "7e1a9c00-0000-4000-8000-000000000803"
        // The id is sent upper-case to check case handling. The station lies off the current view,
        // so it must be found by connector id, not through a visible marker.
        assertTrue(openScannedText("https://ev.example/charge?connector_id=${connector.uppercase()}", map))
        compose.waitForText("Tbilisi International Airport")
        // Waits for the detail to finish loading, then reads the state once so both assertions see
        // the same snapshot.
        compose.waitUntil(10_000) { map.uiState.value.detail is DetailUi.Loaded }
        val state = map.uiState.value
        // The pending connector comes back in lower case, equal to the test's id.
        assertEquals(connector, state.pendingConnectorId)
        assertEquals("7e1a9c00-0000-4000-8000-000000000008", (state.detail as DetailUi.Loaded).station.id)
    }
}
