package com.dalsanex.ev_charger.ui.map

import androidx.compose.ui.graphics.Color
import com.dalsanex.ev_charger.ui.theme.brandTeal
import com.dalsanex.ev_charger.ui.theme.statusBusy
import com.dalsanex.ev_charger.ui.theme.statusOffline

/**
 * Each status carries the theme color used to draw it.
 */
enum class StationStatus(val color: Color) {
    AVAILABLE(brandTeal),
    BUSY(statusBusy),
    OFFLINE(statusOffline),
}
