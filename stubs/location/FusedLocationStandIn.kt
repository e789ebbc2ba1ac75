// Stand-in for Play services' fused location provider (FusedLocationProviderClient), which can't
// run without Google Play services, as under Robolectric. It answers getCurrentLocation from the
// platform LocationManager's latest fix (Robolectric's ShadowLocationManager lets a test give one),
// and like the real client it needs a location permission. The map's location test routes
// LocationServices.getFusedLocationProviderClient here through a Robolectric shadow.
package com.dalsanex.ev_charger.stubs.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy

/** Builds the stand-in client; it serves getCurrentLocation only. */
object FusedLocationStandIn {
    /** A client for [context] whose getCurrentLocation gives the latest platform fix or null. */
    fun client(context: Context): FusedLocationProviderClient = Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader,
        arrayOf(FusedLocationProviderClient::class.java),
    ) { proxy, method, args ->
        when (method.name) {
            "getCurrentLocation" -> currentLocation(context)
            "toString" -> "FusedLocationStandIn"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.firstOrNull()
            else -> throw UnsupportedOperationException("${method.name} is not served by the stand-in")
        }
    } as FusedLocationProviderClient

    private fun currentLocation(context: Context): Task<Location?> {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        // The real client refuses the call without a location permission.
        if (!granted) throw SecurityException("Location permission missing")
        val manager = context.getSystemService(LocationManager::class.java)!!
        val latest = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        return Tasks.forResult(latest)
    }
}
