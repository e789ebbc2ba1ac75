package com.dalsanex.ev_charger.util

import java.util.Locale

/**
 * Currency shown on rate cards. A missing or blank code is treated as GEL; any
 * other ISO code falls back to code-plus-space formatting.
 */
fun formatRateAmount(minor: Long, currency: String?, locale: Locale): String {
    // Converts minor units to two decimals in the given locale, e.g. 1250 becomes "12.50", or
    // "12,50" where the locale uses a decimal comma.
    val value = String.format(locale, "%.2f", minor / 100.0)
    // Null or blank defaults to GEL. Upper-casing lets "gel" match too.
    val code = currency?.uppercase(Locale.ROOT).orEmpty().ifBlank { "GEL" }
    return when (code) {
        "GEL" -> if (locale.language == "ka") "$value\u10da" else "$value \u20be"
        else -> "$value $code"
    }
}

/**
 * Format an integer minor-units amount (e.g. cents) with the currency code,
 * independent of the app locale.
 */
fun formatMoney(minor: Long, currency: String?): String {
    // Locale.US keeps the decimal point fixed, e.g. 1250 is always "12.50".
    val value = String.format(Locale.US, "%.2f", minor / 100.0)
    val code = currency?.uppercase(Locale.ROOT).orEmpty().ifBlank { "GEL" }
    return when (code) {
        "GEL" -> "$value \u20be"
        else -> "$value $code"
    }
}
