package com.dalsanex.ev_charger.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand teal: accents, focused fields, available stations. */
val BrandTeal = Color(0xFF00A19A)

/** Brand mint: the filled call-to-action buttons, which carry white text. */
val BrandMint = Color(0xFF12A97E)

/** Near-black colour of headings and primary text. */
val TextPrimary = Color(0xFF1B1F24)

/** Grey of secondary text, hints and disabled content. */
val TextMuted = Color(0xFF6B7280)

/** Dark outer-space grey of icons, outlines and field text. */
val OuterSpace = Color(0xFF2E3A3A)

/** Red of errors and destructive messages. */
val ErrorRed = Color(0xFFD92D20)

/** Light grey of field borders and dividers. */
val BorderGrey = Color(0xFFD0D5DD)

/** Hairline above the bottom navigation bar. */
val NavBorder = Color(0xFFE6E8EB)

/** Red-orange of offline stations, failures and destructive actions. */
val StatusOffline = Color(0xFFE5484D)

/** Orange of busy (occupied, preparing) stations and connectors. */
val StatusBusy = Color(0xFFF29D38)

/** Amber of the fast-charge (DC) marker. */
val FastChargeAmber = Color(0xFFF5B400)

/** Grey of a connector's meta line (type, power). */
val ConnectorMetaGrey = Color(0xFF8A929C)

/** Grey of the legal footer on the sign-in landing screen. */
val FooterGrey = Color(0xFF9AA1AB)
