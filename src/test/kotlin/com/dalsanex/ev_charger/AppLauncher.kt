package com.dalsanex.ev_charger

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.dalsanex.ev_charger.stubs.keystore.StandInKeyStore
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric from the manifest's EvApplication and MainActivity, against the
 * gateway that `-Dev.gateway.url` names, and saves the first screen as
 * target/screenshots/first-screen.png. Run by hand (README); `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Until the gateway's stations are on the map (an empty area still gets its screenshot).
        val waiting = listOf(R.string.map_no_charger_here_generic, R.string.map_loading_stations).map(compose.activity::getString)
        runCatching {
            compose.waitUntil(10_000) { waiting.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() } }
        }
        val file = File("target/screenshots/first-screen.png").apply { parentFile?.mkdirs() }
        file.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("First screen saved to ${file.absolutePath}")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun installKeystore() = StandInKeyStore.install()
    }
}
