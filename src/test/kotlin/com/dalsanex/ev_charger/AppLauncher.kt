package com.dalsanex.ev_charger

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.dalsanex.ev_charger.stubs.keystore.StandInKeyStore
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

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
        // Three seconds of the app's time, in step with real time, so the gateway's answers land.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        compose.waitForIdle()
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
