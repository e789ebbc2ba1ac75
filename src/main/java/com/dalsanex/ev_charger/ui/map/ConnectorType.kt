package com.dalsanex.ev_charger.ui.map

/** A connector kind: human label, drawable, and the API connector type it matches. */
data class ConnectorType(val label: String, val iconRes: Int, val apiType: String)
