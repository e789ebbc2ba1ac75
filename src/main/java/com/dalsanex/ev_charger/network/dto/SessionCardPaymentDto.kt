/*
 * Models one card payment of a charging session, decoded by kotlinx.serialization from snake_case
 * JSON keys, and builds a display label for the card from its brand and masked number.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that lacks any key still decodes.
 */
@Serializable
data class SessionCardPaymentDto(
    @SerialName("order_id") val orderId: String = "",
    val sequence: Int = 0,
    @SerialName("amount_minor") val amountMinor: Long = 0,
    @SerialName("refunded_minor") val refundedMinor: Long = 0,
    @SerialName("kept_minor") val keptMinor: Long = 0,
    val currency: String = "GEL",
    @SerialName("transaction_id") val transactionId: String? = null,
    @SerialName("masked_pan") val maskedPan: String? = null,
    @SerialName("card_brand") val cardBrand: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("paid_at") val paidAt: String? = null
) {
    // Known brand name and masked number joined by a space, or null when both are missing
    val cardText: String?
        get() {
            // Matching ignores case, so "MC" gives Mastercard; any other brand value is dropped.
            val brand = when (cardBrand?.lowercase()) {
                "visa" -> "Visa"
                "mc", "mastercard" -> "Mastercard"
                "amex" -> "Amex"
                else -> null
            }
            // A blank number counts as missing, so no trailing space follows the brand.
            val pan = maskedPan?.takeIf { it.isNotBlank() }
            // Brand "visa" with no number gives "Visa"; with neither, the empty join becomes null.
            return listOfNotNull(brand, pan).joinToString(" ").takeIf { it.isNotBlank() }
        }
}
