package com.dalsanex.ev_charger.data.model

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/** A phone country: ISO 3166 code, calling code without "+", and its flag emoji. */
data class Country(
    val iso: String,
    val dialCode: String = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso).toString(),
) {
    /** Flag emoji built from the two regional-indicator letters of [iso]. */
    val flagEmoji: String
        get() = iso.uppercase(Locale.ROOT).map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")

    /** The country's name in [locale]. */
    fun displayName(locale: Locale): String = Locale("", iso).getDisplayCountry(locale)
}
