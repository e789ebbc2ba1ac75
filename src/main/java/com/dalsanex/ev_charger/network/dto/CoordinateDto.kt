/*
 * Holds a position as latitude and longitude, both required when decoding JSON.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CoordinateDto(
    val lat: Double,
    val lng: Double
)
