package com.dalsanex.ev_charger.ui.map

/**
 * Receipt as shown in the UI. Money fields are in minor currency units and may be null.
 */
data class ReceiptUi(
    val totalMinor: Long?,
    val energyChargeMinor: Long?,
    val idleFeeMinor: Long?,
    val energyKwh: Float,
    val currency: String,
    val rsGeId: String = "",
    val pdfUrl: String = "",
)
