/*
 * Holds one station record decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * camelCase properties and nesting the location and connector summary in their own DTOs.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and location lack defaults, so a payload missing any of them fails to decode,
 * while every other property falls back to null when its key is absent.
 */
@Serializable
data class StationMarkerDto(
    val id: String,
    @SerialName("site_id") val siteId: String? = null,
    @SerialName("vendor_id") val vendorId: String? = null,
    val name: String,
    val serial: String? = null,
    @SerialName("id_external") val idExternal: String? = null,
    val location: CoordinateDto,
    @SerialName("owner_org_id") val ownerOrgId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("connector_summary") val connectorSummary: ConnectorSummaryDto? = null,
    val availability: String? = null
)
