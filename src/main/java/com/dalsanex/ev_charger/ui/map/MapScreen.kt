/*
 * Composes the map tab from several layers. First comes a map with stations. Over it sit a search
 * row, whose typed query yields matching stations and debounced address suggestions, a status
 * pill, a legend, and the location and scanner buttons. The station sheet, filter sheet and
 * dialogs are composed after these. Station data, filters, detail and scan errors come from
 * MapViewModel's uiState, while card readiness and reservations come from two more view models
 * that are refreshed whenever signedIn changes. Local state decides where the map is centred, what
 * is typed and which overlay is open. While scanning is set, ScannerScreen replaces the whole tab
 * and nothing else is composed.
 */
package com.dalsanex.ev_charger.ui.map

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.StationFilters
import com.dalsanex.ev_charger.ui.cards.StartCardGateViewModel
import com.dalsanex.ev_charger.ui.components.AppLoadingIndicator
import com.dalsanex.ev_charger.ui.reservations.ReservationViewModel
import com.dalsanex.ev_charger.ui.scan.ScannerScreen
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary
import com.dalsanex.ev_charger.util.AddressPrediction
import com.dalsanex.ev_charger.util.Geocoding
import com.dalsanex.ev_charger.util.LocationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel

/**
 * The map tab: the map ([MapStandIn]) with search over stations and addresses, filters, my
 * location and the QR scanner on top, and the station sheet for the tapped or scanned station.
 * Guests who try to start or add a card get the sign-in prompt ([onSignIn]). [liveSession] turns
 * the sheet's start button into [onOpenSession]; [bottomPadding] keeps the controls clear of the
 * bottom bar and the charging capsule.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    modifier: Modifier = Modifier,
    bottomPadding: Dp,
    onStart: (Station, Connector) -> Unit,
    onPayment: () -> Unit,
    signedIn: Boolean,
    onSignIn: () -> Unit,
    liveSession: Boolean,
    onOpenSession: () -> Unit,
) {
    // All three view models come from Koin; their flows are collected as Compose state, so each
    // emission recomposes the tab.
    val viewModel: MapViewModel = koinViewModel()
    val cardGate: StartCardGateViewModel = koinViewModel()
    val reservationViewModel: ReservationViewModel = koinViewModel()
    val state by viewModel.uiState.collectAsState()
    val searchIndex by viewModel.searchIndex.collectAsState()
    val readiness by cardGate.readiness.collectAsState()
    val reservations by reservationViewModel.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // query and scanning use rememberSaveable and survive activity recreation; center,
    // suggestions, the filter sheet flag and the guest prompt use remember and start over, with
    // the map back at TBILISI_VAKE until a new fix arrives.
    var center by remember { mutableStateOf(TBILISI_VAKE) }
    var query by rememberSaveable { mutableStateOf("") }
    var addresses by remember { mutableStateOf(emptyList<AddressPrediction>()) }
    var showFilters by remember { mutableStateOf(false) }
    var scanning by rememberSaveable { mutableStateOf(false) }
    var guestPrompt by remember { mutableStateOf(false) }

    // Best effort: without a fix the map keeps its centre.
    val locate: () -> Unit = {
        scope.launch {
            // The fix is given to the view model as well as used as the new centre.
            LocationProvider.current(context)?.let {
                viewModel.setUserLocation(it)
                center = it
            }
        }
    }
    // The result callback ignores which permissions were granted and calls locate either way;
    // whether a fix then comes back is up to LocationProvider.
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { locate() }
    // Runs once when the tab enters composition and tries for a fix without asking for permission
    // first.
    LaunchedEffect(Unit) { locate() }
    // Keyed on signedIn, so it reruns on sign-in and sign-out. Reservations are loaded only for a
    // signed-in user; on sign-out they stay in the view model but are hidden from the sheet by
    // takeIf below.
    LaunchedEffect(signedIn) {
        cardGate.refresh(signedIn)
        if (signedIn) reservationViewModel.load()
    }
    // Each query change cancels the running effect, so the 300 ms delay debounces geocoding:
    // typing Va then Vak within 300 ms asks only for Vak. Suggestions are emptied first so old
    // ones never sit under new text, and a blank query leaves them empty.
    LaunchedEffect(query) {
        addresses = emptyList()
        if (query.isNotBlank()) {
            delay(300)
            addresses = Geocoding.suggest(context, query)
        }
    }

    // The early return skips the map, sheets and dialogs until onClose clears scanning.
    if (scanning) {
        ScannerScreen(viewModel = viewModel, onClose = { scanning = false }, modifier = modifier)
        return
    }

    // Only a typed query loads the search catalogue.
    val results = remember(query, searchIndex, state.filters) {
        // Recomputed whenever the query, the catalogue or the applied filters change, so a newly
        // arrived catalogue or a filter change refreshes the list without new typing.
        if (query.isBlank()) emptyList() else viewModel.searchStations(query)
    }
    // Clearing the query also closes the results panel, since that panel is shown only for
    // non-blank text.
    val openStation: (Station) -> Unit = { station ->
        query = ""
        center = station.position
        viewModel.onStationTapped(station)
    }

    Box(modifier) {
        MapStandIn(
            center = center,
            stations = state.stations,
            onCenterChange = { center = it },
            onCameraMoved = viewModel::onCameraMoved,
            onStationTapped = viewModel::onStationTapped,
            modifier = Modifier.fillMaxSize(),
        )
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp)) {
            SearchRow(
                query = query,
                onQueryChange = { query = it },
                onSearch = {
                    results.firstOrNull()?.let(openStation) ?: scope.launch {
                        Geocoding.resolve(context, query)?.let {
                            center = it
                            query = ""
                        }
                    }
                },
                filtersActive = !state.filters.isEmpty,
                onFilters = { showFilters = true },
                onClearFilters = { viewModel.setFilters(StationFilters()) },
            )
            // Stations are matched at once but suggestions arrive after the debounce, so for text
            // with no station match the panel briefly shows the no-results note before addresses
            // appear.
            if (query.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                // Picking an address only moves the map; no station is opened.
                SearchResults(results, addresses, openStation) { place ->
                    query = ""
                    center = place.latLng
                }
            }
            Spacer(Modifier.height(8.dp))
            // The first matching case wins: loading hides a load error, and an error hides the
            // empty note. With stations shown and no load in progress, no pill appears.
            when {
                state.isLoading -> Pill {
                    AppLoadingIndicator(Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.map_loading_stations), color = TextPrimary, fontSize = 13.sp)
                }
                state.loadError != null -> Pill {
                    Text(stringResource(R.string.map_error_load), color = TextPrimary, fontSize = 13.sp)
                    TextButton(onClick = viewModel::retryStations, content = actionRetryLabel)
                }
                // Without filters the generic message is used; with any filter set the other
                // message is shown instead.
                state.stations.isEmpty() -> Pill {
                    Text(
                        stringResource(
                            if (state.filters.isEmpty) R.string.map_no_charger_here_generic else R.string.map_no_charger_here,
                        ),
                        color = TextMuted,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // Both bottom corners add the same bottomPadding plus 12 dp, so the legend and the buttons
        // line up.
        MapLegend(
            Modifier.align(Alignment.BottomStart).navigationBarsPadding()
                .padding(start = 12.dp, bottom = bottomPadding + 12.dp),
        )
        Column(
            Modifier.align(Alignment.BottomEnd).navigationBarsPadding()
                .padding(end = 12.dp, bottom = bottomPadding + 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every tap requests both fine and coarse location; the launcher callback then runs
            // locate.
            RoundButton(R.drawable.ic_my_location, R.string.cd_my_location) {
                locationPermission.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                )
            }
            // Setting scanning makes the next composition take the early return and show
            // ScannerScreen.
            RoundButton(R.drawable.ic_qr_scan, R.string.cd_scan_qr) { scanning = true }
        }
    }

    // Guests never reach onStart or onPayment, because both paths set guestPrompt instead;
    // reservations are passed as null, so the sheet gets none for a guest.
    StationSheet(
        detail = state.detail,
        onDismiss = viewModel::onSheetDismissed,
        onRetry = viewModel::retryDetail,
        onStartCharging = { station, connector ->
            if (signedIn) {
                // The sheet is dismissed in the view model before onStart is called.
                viewModel.onSheetDismissed()
                onStart(station, connector)
            } else {
                guestPrompt = true
            }
        },
        preselectConnectorId = state.pendingConnectorId,
        cardReadiness = readiness,
        onApproveCard = { if (signedIn) onPayment() else guestPrompt = true },
        liveSession = liveSession,
        onOpenSession = onOpenSession,
        reservations = reservations.takeIf { signedIn },
        onReserve = { reservationViewModel.reserve(it.id) },
        onCancelReservation = reservationViewModel::cancel,
    )

    if (showFilters) {
        // The sheet starts from the applied filters; applying stores them in the view model and
        // closes the sheet, while dismissing discards the draft.
        FilterSheet(
            current = state.filters,
            onApply = {
                viewModel.setFilters(it)
                showFilters = false
            },
            onDismiss = { showFilters = false },
        )
    }

    // Any non-null scanError shows the dialog; both the button and an outside dismiss go through
    // dismissScanError.
    state.scanError?.let { code ->
        val notFound = code == MapViewModel.SCAN_NOT_FOUND
        // SCAN_NOT_FOUND gets a title and its own body; every other code gets the generic error
        // text and no title.
        AlertDialog(
            onDismissRequest = viewModel::dismissScanError,
            confirmButton = { TextButton(onClick = viewModel::dismissScanError, content = scanDismissLabel) },
            title = if (notFound) {
                { Text(stringResource(R.string.scan_not_found_title)) }
            } else {
                null
            },
            text = {
                Text(stringResource(if (notFound) R.string.scan_not_found_body else R.string.station_error_generic))
            },
            containerColor = Color.White,
        )
    }

    // The sign-in action closes the prompt before calling onSignIn; continue browsing only closes
    // it.
    if (guestPrompt) {
        AlertDialog(
            onDismissRequest = { guestPrompt = false },
            confirmButton = {
                TextButton(onClick = {
                    guestPrompt = false
                    onSignIn()
                }) { Text(stringResource(R.string.guest_sign_in_action), color = BrandTeal) }
            },
            dismissButton = { TextButton(onClick = { guestPrompt = false }, content = authContinueBrowsingLabel) },
            title = { Text(stringResource(R.string.guest_sign_in_title)) },
            text = { Text(stringResource(R.string.guest_sign_in_body)) },
            containerColor = Color.White,
        )
    }
}

/** Search field with the filter button beside it, and a clear-filters button while any is set. */
@Composable
private fun SearchRow(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    filtersActive: Boolean,
    onFilters: () -> Unit,
    onClearFilters: () -> Unit,
) {
    // The search field takes the spare width through weight, leaving the round buttons at their
    // fixed size.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(Modifier.weight(1f), shape = RoundedCornerShape(100.dp), color = Color.White, shadowElevation = 3.dp) {
            TextField(
                value = query,
                onValueChange = onQueryChange,
                placeholder = { Text(stringResource(R.string.map_search_hint), color = TextMuted) },
                leadingIcon = {
                    Icon(painterResource(R.drawable.ic_search), stringResource(R.string.cd_search), tint = TextMuted)
                },
                trailingIcon = if (query.isEmpty()) null else {
                    {
                        // Clearing goes through onQueryChange, so the caller's query becomes empty
                        // and its effect drops the suggestions.
                        IconButton(onClick = { onQueryChange("") }) {
                            Icon(painterResource(R.drawable.ic_clear_circle), stringResource(R.string.cd_clear), tint = TextMuted)
                        }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
        }
        Spacer(Modifier.width(8.dp))
        // The filter button turns BrandTeal while any filter is applied, and the clear-filters
        // button exists only then.
        RoundButton(R.drawable.ic_tune, R.string.cd_filter, tint = if (filtersActive) BrandTeal else TextPrimary, onClick = onFilters)
        if (filtersActive) {
            Spacer(Modifier.width(8.dp))
            RoundButton(R.drawable.ic_clear, R.string.cd_clear_filter, onClick = onClearFilters)
        }
    }
}

/** Matching stations, then address suggestions; a note when neither matches. */
@Composable
private fun SearchResults(
    stations: List<Station>,
    places: List<AddressPrediction>,
    onStation: (Station) -> Unit,
    onPlace: (AddressPrediction) -> Unit,
) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 3.dp) {
        Column(Modifier.padding(vertical = 6.dp)) {
            // Stations are listed before address suggestions; each row hands its item to the
            // matching callback.
            stations.forEach { station ->
                ResultRow(R.drawable.ic_station_info, station.name, station.address) { onStation(station) }
            }
            places.forEach { place ->
                ResultRow(R.drawable.ic_map_pin, place.primaryText, place.secondaryText) { onPlace(place) }
            }
            // The note appears only when both lists are empty.
            if (stations.isEmpty() && places.isEmpty()) {
                Text(
                    stringResource(R.string.map_search_no_results),
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = TextMuted,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

@Composable
private fun ResultRow(icon: Int, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), null, Modifier.size(20.dp), tint = BrandTeal)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = TextPrimary, fontSize = 15.sp, maxLines = 1)
            // A blank subtitle drops the second line; title and subtitle are each cut to one line.
            if (subtitle.isNotBlank()) Text(subtitle, color = TextMuted, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** A white status pill under the search row. */
@Composable
private fun Pill(content: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(100.dp), color = Color.White, shadowElevation = 2.dp) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            content()
        }
    }
}

/** A round white map control with an icon. */
@Composable
private fun RoundButton(icon: Int, description: Int, tint: Color = TextPrimary, onClick: () -> Unit) {
    // The 48 dp circle is the touch target around a 22 dp icon; description becomes the icon's
    // content description.
    Surface(onClick = onClick, modifier = Modifier.size(48.dp), shape = CircleShape, color = Color.White, shadowElevation = 3.dp) {
        Box(contentAlignment = Alignment.Center) {
            Icon(painterResource(icon), stringResource(description), Modifier.size(22.dp), tint = tint)
        }
    }
}
