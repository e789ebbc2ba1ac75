/*
 * Serializable card record that maps snake_case API keys to properties, with every field defaulted
 * so that missing keys still decode. The computed lastFour and brandLabel feed displayTitle, which
 * combines whichever of the two is available.
 */
package com.dalsanex.ev_charger.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodDto(
    val id: String = "",
    @SerialName("masked_pan") val maskedPan: String = "",
    val brand: String = "",
    @SerialName("is_default") val isDefault: Boolean = false,
    @SerialName("automatic_session_payments") val automaticSessionPayments: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /** Last 4 digits from PAN; null if not exactly four numeric chars. */
    val lastFour: String?
        get() {
            // takeLast returns fewer than four chars for a short PAN; for example "12" yields
            // "12", which the length check then rejects.
            val four = maskedPan.takeLast(4)
            return if (four.length == 4 && four.all { it in '0'..'9' }) four else null
        }

    /** Human brand label; falls back to API string. */
    val brandLabel: String?
        get() {
            val key = brand.lowercase()
            // Matching ignores case, so "VISA" maps to Visa, while an unknown "discover" becomes
            // "Discover" with the rest of the original casing kept.
            return when (key) {
                "visa" -> "Visa"
                "mastercard", "master_card", "mc" -> "Mastercard"
                "amex", "american_express" -> "Amex"
                "" -> null
                else ->
                    brand.replaceFirstChar { it.uppercase() }
            }
        }

    /**
     * This is null only when brand is empty and the PAN lacks four trailing digits; for example
     * brand "visa" with maskedPan "**** 4242" gives "Visa •••• 4242".
     */
    val displayTitle: String?
        get() =
            when {
                brandLabel != null && lastFour != null -> "$brandLabel \u2022\u2022\u2022\u2022 $lastFour"
                brandLabel != null -> brandLabel
                lastFour != null -> "\u2022\u2022\u2022\u2022 $lastFour"
                else -> null
            }
}
