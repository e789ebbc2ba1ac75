/*
 * Gives each station status the theme colour used to draw it on the map.
 */
package com.dalsanex.ev_charger.ui.map

import androidx.compose.ui.graphics.Color
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.StatusBusy
import com.dalsanex.ev_charger.ui.theme.StatusOffline

enum class StationStatus(val color: Color) {
    AVAILABLE(BrandTeal),
    BUSY(StatusBusy),
    OFFLINE(StatusOffline),
}
