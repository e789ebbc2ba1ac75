package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing keys still decodes with blank values.
 */
@Serializable
data class SessionFailedDto(
    val reason: String = "",
    @SerialName("error_code") val errorCode: String = "",
)
