package com.dalsanex.ev_charger.ui.map

/** Connector-wise tariff (per kWh / per minute, minor units). */
data class ConnectorTariff(val perKwhMinor: Long, val perMinMinor: Long, val currency: String)
