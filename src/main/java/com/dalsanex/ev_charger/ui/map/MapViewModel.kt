package com.dalsanex.ev_charger.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.dalsanex.ev_charger.data.model.haversineKm
import com.dalsanex.ev_charger.data.repository.StationFilters
import com.dalsanex.ev_charger.data.repository.StationRepository
import com.dalsanex.ev_charger.network.StationError
import com.dalsanex.ev_charger.ui.scan.ScannedCharger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns map state and talks to the backend: keeps the visible stations in sync
 * when the camera moves, and serves station detail lookups — via fresh
 * [StationRepository.stationDetail] round trips for map markers and via
 * [StationRepository.connectorSite] for QR-scanned chargers.
 */
class MapViewModel(private val repository: StationRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(MapUiState())
    val uiState: StateFlow<MapUiState> = _uiState.asStateFlow()

    // ── Search ─────────────────────────────────────────────────────
    // Whole-network catalog for full-fleet search; loaded lazily on the first
    // query (and on the first query after a filter change) so viewport panning
    // never triggers it.
    private val _searchIndex = MutableStateFlow<List<Station>>(emptyList())
    val searchIndex: StateFlow<List<Station>> get() = _searchIndex.asStateFlow()

    /** Filters the [searchIndex] catalog was loaded with — null = not loaded. */
    private var searchIndexFilters: StationFilters? = null

    // ── Camera-driven fetching ─────────────────────────────────────
    // Latest visible bounds; null until the map reports its first viewport.
    private val bounds = MutableStateFlow<LatLngBounds?>(null)
    // Active chip filters applied to the viewport query.
    private val filters = MutableStateFlow(StationFilters())
    // Bumped to re-run the current viewport query, e.g. after a failed load.
    private val retryTick = MutableStateFlow(0)

    // bounds ⊕ filters ⊕ retryTick: camera moves and filter changes both flow
    // through the same debounced pipeline, so typing and panning can't storm
    // the backend.
    init {
        // distinctUntilChanged compares the whole triple, so an unchanged viewport is skipped
        // unless retryTick has moved. flatMapLatest cancels an in-flight request once a newer
        // triple arrives.
        combine(bounds.filterNotNull(), filters, retryTick) { latLngBounds, fieldFilters, tick -> Triple(latLngBounds, fieldFilters, tick) }
            .debounce(CAMERA_DEBOUNCE_MS)
            .distinctUntilChanged()
            .onEach { _uiState.update { it.copy(isLoading = true, loadError = null) } }
            .flatMapLatest { (latLngBounds, fieldFilters) ->
            flow { emit(repository.stationsInBounds(latLngBounds, fieldFilters)) }
        }.onEach { result ->
            result
                .onSuccess { list ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            stations = list.withDistance(),
                            loadError = null,
                        )
                    }
                }
                .onFailure { error ->
                    val code = (error as? StationError)?.code ?: StationError.Unknown.code
                    // Failures that are not a StationError are reported as the Unknown code. The
                    // previous stations list is kept on screen.
                    _uiState.update { it.copy(isLoading = false, loadError = code) }
                }
        }.launchIn(viewModelScope)
    }

    /** Reports the map's currently visible bounds. */
    fun onCameraMoved(latLngBounds: LatLngBounds) {
        bounds.value = latLngBounds
    }

    /** Retry a failed station load (e.g. after coming back online). */
    fun retryStations() {
        // The new tick value makes the triple differ from the last one, so the same bounds and
        // filters are fetched again.
        retryTick.update { it + 1 }
    }

    fun setFilters(newFilters: StationFilters) {
        // Re-emission with identical filters is dropped by distinctUntilChanged;
        // otherwise the viewport re-fetches and the chips visibly "load".
        filters.value = newFilters
        _uiState.update { it.copy(filters = newFilters) }
        // Filters change the catalog: drop the cached index so the next
        // query re-fetches within the new scope.
        searchIndexFilters = null
    }

    /**
     * Full-fleet search, synchronous for [SearchBar] — matches against the
     * cached catalog (loading it on first use within the current filter),
     * narrowed by the active chip filters.
     */
    fun searchStations(query: String): List<Station> {
        // The fetch is asynchronous, so the first query after a load or filter change is matched
        // against the previous (possibly empty) catalog. Results arrive later through
        // [searchIndex].
        if (searchIndexFilters != filters.value) loadSearchIndex()
        // Distances are recomputed against the current user location on every query.
        return _searchIndex.value.withDistance().searchStations(query)
    }

    private fun loadSearchIndex() {
        val scope = filters.value
        // The marker is set before the request starts, so queries typed while the catalog is still
        // loading do not launch duplicate fetches.
        searchIndexFilters = scope
        viewModelScope.launch {
            repository.allStations(scope)
                .onSuccess { list -> if (searchIndexFilters == scope) _searchIndex.value = list }
                .onFailure { if (searchIndexFilters == scope) searchIndexFilters = null } // retry next query
        }
    }

    /** Feed the user's location; map markers and the open sheet recompute their distance. */
    fun setUserLocation(latLng: LatLng) {
        userLocation = latLng
        _uiState.update {
            it.copy(
                stations = it.stations.withDistance(),
                detail = it.detail.withUserDistance(),
            )
        }
    }

    /** A marker was tapped: open the sheet for [station] and load its detail. */
    fun onStationTapped(station: Station) {
        _uiState.update { it.copy(detail = DetailUi.Loading(station)) }
        loadDetail(station)
    }

    /** Retry a failed load for the station currently shown in the sheet. */
    fun retryDetail() {
        // Does nothing when the sheet is hidden.
        val station = _uiState.value.detail.preview() ?: return
        _uiState.update { it.copy(detail = DetailUi.Loading(station)) }
        loadDetail(station)
    }

    /** The bottom sheet was dismissed. */
    fun onSheetDismissed() {
        // The connector id is cleared too, so a later sheet opened by tap does not inherit the
        // scanned connector.
        _uiState.update { it.copy(detail = DetailUi.Hidden, pendingConnectorId = null) }
    }

    /** Open the station behind a charger scanned via QR. */
    fun openScannedCharger(scanned: ScannedCharger) {
        viewModelScope.launch {
            val resolved = repository.connectorSite(scanned.connectorId)
            // If the connector lookup fails or returns no station, fall back to the station id
            // carried in the scanned code.
            val stationId = resolved.getOrNull()?.stationId ?: scanned.stationId
            if (stationId.isNullOrBlank()) {
                _uiState.update { it.copy(scanError = SCAN_NOT_FOUND) }
                return@launch
            }

            // Already on the map? Show it right away while its detail loads.
            val cached = _uiState.value.stations.find { it.id == stationId }
            // The station already on the map serves as the preview while its full detail loads.
            if (cached != null) {
                _uiState.update {
                    it.copy(detail = DetailUi.Loading(cached), pendingConnectorId = scanned.connectorId, scanError = null)
                }
                loadDetail(cached)
                return@launch
            }

            // Otherwise fetch the whole station by id.
            repository.stationDetail(stationId)
                .onSuccess { full ->
                    val loaded = full.copy(distanceKm = full.distanceTo())
                    _uiState.update {
                        it.copy(detail = DetailUi.Loaded(loaded), pendingConnectorId = scanned.connectorId, scanError = null)
                    }
                }
                .onFailure { error ->
                    val notFound = (error as? StationError)?.isNotFound() == true
                    // On failure the sheet is left as it was; only scanError is set.
                    _uiState.update {
                        it.copy(scanError = if (notFound) SCAN_NOT_FOUND else SCAN_UNREACHABLE)
                    }
                }
        }
    }

    fun dismissScanError() {
        _uiState.update { it.copy(scanError = null) }
    }

    private fun loadDetail(station: Station) {
        viewModelScope.launch {
            repository.stationDetail(station.id)
                .onSuccess { full ->
                    val loaded = full.copy(distanceKm = full.distanceTo())
                    // Apply the result only if the sheet still shows this station. A slow response
                    // for an earlier tap must not replace the sheet the user has since opened or
                    // dismissed.
                    _uiState.update { state ->
                        if (state.detail.previewId() == station.id) state.copy(detail = DetailUi.Loaded(loaded))
                        else state
                    }
                }
                .onFailure { error ->
                    _uiState.update { state ->
                        if (state.detail.previewId() == station.id) state.copy(
                            detail = DetailUi.Error(
                                preview = station,
                                code = (error as? StationError)?.code ?: StationError.Unknown.code,
                                notFound = (error as? StationError)?.isNotFound() == true,
                            )
                        ) else state
                    }
                }
        }
    }

    /**
     * Distances are measured from this default until setUserLocation supplies a real position.
     */
    private var userLocation: LatLng = TBILISI_VAKE

    private fun List<Station>.withDistance(): List<Station> =
        map { it.copy(distanceKm = it.distanceTo()) }

    private fun Station.distanceTo(): Double =
        haversineKm(
            userLocation.latitude, userLocation.longitude,
            position.latitude, position.longitude,
        )

    /**
     * Only a loaded station gets its distance recomputed. Loading and error previews keep the
     * distance they were opened with.
     */
    private fun DetailUi.withUserDistance(): DetailUi =
        if (this is DetailUi.Loaded) DetailUi.Loaded(station.copy(distanceKm = station.distanceTo())) else this

    private fun DetailUi.preview(): Station? = when (this) {
        is DetailUi.Loading -> preview
        is DetailUi.Error -> preview
        is DetailUi.Loaded -> station
        DetailUi.Hidden -> null
    }

    private fun DetailUi.previewId(): String? = preview()?.id

    companion object {
        /**
         * Camera moves and filter changes that come less than 400 ms apart collapse into one
         * viewport query.
         */
        private const val CAMERA_DEBOUNCE_MS = 400L
        // Error keys reported through scanError.
        const val SCAN_NOT_FOUND = "scan.charger_not_found"
        const val SCAN_UNREACHABLE = "scan.station_unreachable"
    }
}
