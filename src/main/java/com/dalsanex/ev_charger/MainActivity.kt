/*
 * Runs the whole Compose UI in one activity and passes notification launch intents to the injected
 * NotificationOpen. AppLocale wraps the base context before anything else runs. Intents are
 * offered both on a cold start and in onNewIntent. The content nests the theme, the update gate, a
 * white scaffold and the auth screen.
 */
package com.dalsanex.ev_charger

import android.content.Intent
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.dalsanex.ev_charger.push.NotificationOpen
import com.dalsanex.ev_charger.ui.auth.AuthScreen
import com.dalsanex.ev_charger.ui.theme.EvchargerTheme
import com.dalsanex.ev_charger.ui.update.UpdateGate
import com.dalsanex.ev_charger.util.AppLocale
import org.koin.android.ext.android.inject
import org.koin.compose.viewmodel.koinViewModel

class MainActivity : ComponentActivity() {
    /** Receives the intents opened from notifications. */
    private val notificationOpen: NotificationOpen by inject()
    /**
     * Wrapping the context here, before the activity's resources exist, makes the activity use the
     * context that AppLocale returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    // Notification taps while the activity is already running.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is not called, so getIntent still returns the intent that first launched the
        // activity.
        notificationOpen.offer(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cold start from a tap; skipped when the activity is restored.
        if (savedInstanceState == null) notificationOpen.offer(intent)
        // Both bars are transparent and use the light style, so their icons are drawn dark over
        // the white scaffold.
        enableEdgeToEdge(
            navigationBarStyle = androidx.activity.SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT,
            ),
            statusBarStyle = androidx.activity.SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT,
            ),
        )
        setContent {
            EvchargerTheme {
                UpdateGate {
                    // The scaffold's padding is ignored, so AuthScreen fills the whole window,
                    // including the area under the system bars.
                    Scaffold(
                        modifier = Modifier.fillMaxSize(),
                        containerColor = Color.White
                    ) { _ ->
                        AuthScreen(
                            viewModel = koinViewModel(),
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
    }
}

/**
 * The preview renders only an empty theme, so it shows a blank background.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    EvchargerTheme { }
}
