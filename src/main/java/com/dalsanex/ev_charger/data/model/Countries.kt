package com.dalsanex.ev_charger.data.model

/** The countries the phone sign-in offers; Georgia is the default. */
object Countries {
    /** Georgia, the app's home region. */
    val DEFAULT = Country("GE")

    /** Every selectable country, ISO codes unique. */
    val ALL: List<Country> = listOf(DEFAULT) + listOf(
        "AM", "AZ", "TR", "UA", "RU", "BY", "KZ", "UZ", "KG", "TJ", "TM", "MD", "IL", "IR", "AE",
        "SA", "QA", "EG", "DE", "FR", "GB", "IT", "ES", "PT", "NL", "BE", "AT", "CH", "PL", "CZ",
        "SK", "HU", "RO", "BG", "GR", "CY", "LT", "LV", "EE", "FI", "SE", "NO", "DK", "IE", "US",
        "CA", "CN", "JP", "KR", "IN", "AU",
    ).map(::Country)
}
