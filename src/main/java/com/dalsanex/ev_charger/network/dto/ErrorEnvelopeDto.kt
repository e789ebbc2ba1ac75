package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.Serializable

/**
 * Error body of a non-2xx reply: `{"error":{"code":"domain.reason"}}`. Both keys are required.
 */
@Serializable
data class ErrorEnvelopeDto(
    val error: ErrorDto,
) {
    /** The machine-readable error. */
    @Serializable
    data class ErrorDto(val code: String)
}
