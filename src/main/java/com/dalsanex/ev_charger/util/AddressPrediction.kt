package com.dalsanex.ev_charger.util

import com.google.android.gms.maps.model.LatLng

/** One place suggestion: a headline, the area it lies in, and its coordinate. */
data class AddressPrediction(
    val placeId: String,
    val primaryText: String,
    val secondaryText: String,
    val latLng: LatLng,
)
