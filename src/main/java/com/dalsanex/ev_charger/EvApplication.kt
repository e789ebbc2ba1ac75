/*
 * Sets up process-wide services when the app starts: the Koin container with appModule, then push
 * handling, then the Places SDK.
 */
package com.dalsanex.ev_charger

import android.app.Application
import com.google.android.libraries.places.api.Places
import com.dalsanex.ev_charger.di.appModule
import com.dalsanex.ev_charger.push.Push
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

class EvApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidLogger()
            androidContext(this@EvApplication)
            modules(appModule)
        }
        // This runs after startKoin, so the container is already running when Push.init is called.
        Push.init(this)
        // Places SDK. No-op when the key is blank.
        val placesKey = "YOUR_PLACES_API_KEY"
        // The isInitialized check stops Places from being set up a second time in the same
        // process.
        if (placesKey.isNotBlank() && !Places.isInitialized()) {
            Places.initializeWithNewPlacesApiEnabled(applicationContext, placesKey)
        }
    }
}
