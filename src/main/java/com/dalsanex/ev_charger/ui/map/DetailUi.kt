package com.dalsanex.ev_charger.ui.map

/** Station card state: hidden, or a panel showing a preview or the loaded station. */
sealed interface DetailUi {
    data object Hidden : DetailUi

    /**
     * Loading and Error keep the preview so the card has something to show.
     */
    data class Loading(val preview: Station) : DetailUi

    data class Loaded(val station: Station) : DetailUi

    /** notFound=true → the station was not found. */
    data class Error(val preview: Station, val code: String, val notFound: Boolean) : DetailUi
}
