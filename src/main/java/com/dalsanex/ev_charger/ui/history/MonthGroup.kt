package com.dalsanex.ev_charger.ui.history

/** Rows of one month with their cost and energy totals. */
internal data class MonthGroup(
    val label: String,
    val totalAmount: Double,
    val totalKwh: Double,
    val rows: List<ChargeRecord>,
)
