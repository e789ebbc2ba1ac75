/*
 * Decodes one station's detail from JSON with kotlinx.serialization, nesting its location and
 * connectors as their own DTOs.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and location must appear; absent keys fall back to null or an empty connector
 * list, and SerialName maps the snake_case keys.
 */
@Serializable
data class StationDetailDto(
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
    val connectors: List<ConnectorDto> = emptyList()
)
