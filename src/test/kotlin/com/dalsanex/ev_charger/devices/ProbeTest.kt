package com.dalsanex.ev_charger.devices

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalsanex.ev_charger.EvApplication
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.util.GoogleAuth
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProbeTest : AppTest() {
    private fun report(name: String, block: () -> Task<*>) {
        val t = try { block() } catch (e: Throwable) { println("PROBE $name threw ${e}"); return }
        val end = System.currentTimeMillis() + 8000
        while (!t.isComplete && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        println("PROBE $name complete=${t.isComplete} " + if (t.isComplete) "ok=${t.isSuccessful} result=${runCatching { t.result }.getOrNull()} ex=${t.exception}" else "HANG")
    }

    @Test
    fun probe() {
        val app = ApplicationProvider.getApplicationContext<EvApplication>()
        println("PROBE places initialized=${Places.isInitialized()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        report("authorize") { GoogleAuth.client(activity).authorize(GoogleAuth.authorizationRequest()) }
        report("location-noperm") {
            LocationServices.getFusedLocationProviderClient(app).getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, CancellationTokenSource().token)
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        report("location-perm") {
            LocationServices.getFusedLocationProviderClient(app).getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, CancellationTokenSource().token)
        }
        report("appupdate") { AppUpdateManagerFactory.create(app).appUpdateInfo }
        println("PROBE gms availability=" + com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app))
    }
}
