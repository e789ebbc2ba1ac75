package com.dalsanex.ev_charger.util

import android.content.Context
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Best-effort, key-free place search.
 *
 * Backed by [android.location.Geocoder]. When there is no geocoder, the query is
 * blank, or the geocoder fails, this returns nothing.
 */
object Geocoding {

    /** Resolve a free-form query to a single coordinate, or null. */
    suspend fun resolve(context: Context, query: String): LatLng? {
        // Geocoder lookups are blocking calls, so they run on the IO dispatcher and not on the
        // caller's thread.
        return withContext(Dispatchers.IO) {
            // A blank query or a device with no geocoder backend gives null without calling the
            // geocoder.
            if (query.isBlank() || !Geocoder.isPresent()) return@withContext null
            try {
                // At most one match is requested. A null or empty result list also gives null.
                Geocoder(context).getFromLocationName(query, 1)?.firstOrNull()
                    ?.let { LatLng(it.latitude, it.longitude) }
            } catch (_: IOException) {
                // Only IOException, such as a network or backend failure, is turned into null.
                // Other exceptions reach the caller.
                null
            }
        }
    }

    /**
     * Address suggestions for an in-progress query. Returns an empty list when the
     * backing geocoder cannot service the query.
     */
    suspend fun suggest(context: Context, query: String, max: Int = 5): List<AddressPrediction> {
        return withContext(Dispatchers.IO) {
            if (query.isBlank() || !Geocoder.isPresent()) return@withContext emptyList()
            try {
                Geocoder(context)
                    .getFromLocationName(query, max)
                    .orEmpty()
                    .map { address ->
                        // Street plus house number when both are known, otherwise the best available name.
                        val headline = address.thoroughfare?.let { street ->
                            address.subThoroughfare?.let { "$street $it" } ?: street
                        }
                            ?: address.featureName
                            ?: address.getAddressLine(0)
                            ?: query
                        // A name repeated across these fields appears only once. When all three
                        // are null the text is empty.
                        val secondary = listOfNotNull(
                            address.locality, address.adminArea, address.countryName,
                        ).distinct().joinToString(", ")
                        AddressPrediction(
                            placeId = "",
                            primaryText = headline,
                            secondaryText = secondary,
                            latLng = LatLng(address.latitude, address.longitude),
                        )
                    }
            } catch (_: IOException) {
                emptyList()
            }
        }
    }
}
