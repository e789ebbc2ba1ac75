/*
 * Turns a one-shot fused-location request into a suspending call: success resumes with the
 * coordinate, or null when no location comes back, while task failure or a synchronous
 * SecurityException resumes with null.
 */
package com.dalsanex.ev_charger.util

import android.content.Context
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Best-effort current location. Returns null when permission is missing or the
 * location cannot be resolved.
 */
object LocationProvider {
    suspend fun current(context: Context): LatLng? = suspendCancellableCoroutine { cont ->
        val cancellation = CancellationTokenSource()
        try {
            LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellation.token)
                .addOnSuccessListener { location ->
                    cont.resume(location?.let { LatLng(it.latitude, it.longitude) })
                }
                .addOnFailureListener { cont.resume(null) }
        } catch (_: SecurityException) {
            // Missing location permission surfaces here and gives the same null as any other
            // failure.
            cont.resume(null)
        }
        // Cancelling the coroutine cancels the token, so a pending location request does not keep
        // running.
        cont.invokeOnCancellation { cancellation.cancel() }
    }
}
