/*
 * Pairs each main navigation destination with its label string resource and icon drawable
 * resource, so a destination and its visuals are picked together.
 */
package com.dalsanex.ev_charger.ui.map

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dalsanex.ev_charger.R

/** The four main navigation destinations. */
internal enum class MainTab(@param:StringRes val labelRes: Int, @param:DrawableRes val iconRes: Int) {
    /**
     * Declaration order sets ordinals and the order of entries: MAP is ordinal 0, and PROFILE is
     * 3.
     */
    MAP(R.string.nav_map, R.drawable.ic_nav_map),
    HISTORY(R.string.nav_history, R.drawable.ic_nav_history),
    PAYMENT(R.string.nav_payment, R.drawable.ic_nav_wallet),
    PROFILE(R.string.nav_profile, R.drawable.ic_nav_profile),
}
