package com.dalsanex.ev_charger.ui.history

data class HistoryUiState(
    val rows: List<ChargeRecord> = emptyList(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val errorCode: String? = null,
    val range: DateRange? = null,
    val station: String? = null,
    val hasMore: Boolean = false,
) {
    /** Rows of the selected station, or all rows when no station is selected. */
    val visible: List<ChargeRecord>
        get() = station?.let { wanted -> rows.filter { it.stationName == wanted } } ?: rows

    /**
     * Blank station names are left out, and each name appears once, sorted.
     */
    val stations: List<String>
        get() = rows.mapNotNull { it.stationName.takeIf(String::isNotBlank) }.distinct().sorted()
}
