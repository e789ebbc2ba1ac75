/*
 * Decodes a JSON object's "payment_methods" array into a list of PaymentMethodDto.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the key is absent, the list defaults to empty instead of failing.
 */
@Serializable
data class PaymentMethodsDto(
    @SerialName("payment_methods") val paymentMethods: List<PaymentMethodDto> = emptyList()
)
