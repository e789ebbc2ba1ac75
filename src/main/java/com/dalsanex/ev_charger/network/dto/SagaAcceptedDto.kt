/*
 * Decodes a saga-accepted reply by reading the JSON key correlation_id into correlationId, which
 * has no default, so the key is required.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SagaAcceptedDto(
    @SerialName("correlation_id") val correlationId: String,
)
