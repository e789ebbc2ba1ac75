package com.dalsanex.ev_charger.ui.map

import com.dalsanex.ev_charger.data.repository.StationFilters

/** Map-screen UI state. */
data class MapUiState(
    val isLoading: Boolean = false,
    val stations: List<Station> = emptyList(),
    val loadError: String? = null,
    val filters: StationFilters = StationFilters(),
    val detail: DetailUi = DetailUi.Hidden,
    /** Id of the scanned connector, if any. */
    val pendingConnectorId: String? = null,
    /** Scan failure code, null when there is none. */
    val scanError: String? = null,
)
