/*
 * Serializable app version config mapped from snake_case JSON names; absent version codes decode
 * as 0 and an absent update URL as null.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppConfigDto(
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Int = 0,
    @SerialName("latest_version_code") val latestVersionCode: Int = 0,
    @SerialName("update_url") val updateUrl: String? = null,
)
