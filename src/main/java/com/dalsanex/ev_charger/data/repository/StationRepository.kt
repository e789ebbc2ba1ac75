package com.dalsanex.ev_charger.data.repository

import com.google.android.gms.maps.model.LatLngBounds

/**
 * Longitude comes before latitude, southwest then northeast: bounds from (lat 1, lon 2) to (lat 3,
 * lon 4) give "2,1,4,3".
 */
private fun LatLngBounds.toBboxParam(): String =
    "${southwest.longitude},${southwest.latitude},${northeast.longitude},${northeast.latitude}"
