package com.dalsanex.ev_charger.ui.theme

// The lower-camel-case spellings live in their own file: beside their definitions they would
// clash on the JVM (BrandTeal and brandTeal both compile to getBrandTeal()).

/** Same as [BrandTeal]. */
val brandTeal get() = BrandTeal

/** Same as [BrandMint]. */
val brandMint get() = BrandMint

/** Same as [TextPrimary]. */
val textPrimary get() = TextPrimary

/** Same as [TextMuted]. */
val textMuted get() = TextMuted

/** Same as [OuterSpace]. */
val outerSpace get() = OuterSpace

/** Same as [ErrorRed]. */
val errorRed get() = ErrorRed

/** Same as [BorderGrey]. */
val borderGrey get() = BorderGrey

/** Same as [StatusOffline]. */
val statusOffline get() = StatusOffline

/** Same as [StatusBusy]. */
val statusBusy get() = StatusBusy

/** Same as [FastChargeAmber]. */
val fastChargeAmber get() = FastChargeAmber

/** Same as [ConnectorMetaGrey]. */
val connectorMetaGrey get() = ConnectorMetaGrey

/** Same as [FooterGrey]. */
val footerGrey get() = FooterGrey

/** Same as [Inter]. */
val inter get() = Inter

/** Same as [FiraGo]. */
val firaGo get() = FiraGo

/** Same as [PrimaryText]. */
val primaryText get() = PrimaryText

/** Same as [MutedText]. */
val mutedText get() = MutedText
