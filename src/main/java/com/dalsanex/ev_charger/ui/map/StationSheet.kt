/*
 * Renders a station's details as a modal bottom sheet over the map. StationSheet takes a preview
 * station from the DetailUi state and draws the header from it at once. Below the header it shows
 * a spinner, an error with an optional retry, or the loaded body. The loaded body keeps the user's
 * connector choice in state that resets when the station id changes. From that choice it works out
 * the selected connector and whether starting is allowed. Every action leaves through the callback
 * parameters, except Directions, which launches a maps intent from here.
 */
package com.dalsanex.ev_charger.ui.map

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.network.StationError
import com.dalsanex.ev_charger.network.dto.ReservationDto
import com.dalsanex.ev_charger.ui.auth.BrandPrimaryButton
import com.dalsanex.ev_charger.ui.components.AppLoadingIndicator
import com.dalsanex.ev_charger.ui.reservations.ReservationUiState
import com.dalsanex.ev_charger.ui.reservations.ReserveBlock
import com.dalsanex.ev_charger.ui.theme.BrandMint
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.ConnectorMetaGrey
import com.dalsanex.ev_charger.ui.theme.FastChargeAmber
import com.dalsanex.ev_charger.ui.theme.FiraGo
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.OuterSpace
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.StatusBusy
import com.dalsanex.ev_charger.ui.theme.StatusOffline
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary
import com.dalsanex.ev_charger.util.formatRateAmount
import java.util.Locale

// Test tags for the sheet states.
const val TAG_SHEET_LOADING = "station_sheet_loading"
const val TAG_SHEET_ERROR = "station_sheet_error"
/**
 * Set only on the retry button, which exists only when the error is not notFound, so tests will
 * not find this tag on a not-found error.
 */
const val TAG_SHEET_RETRY = "station_sheet_retry"
/**
 * Wraps the connector list, or its empty-state text, in the loaded state, but not the buttons and
 * reservation block below it.
 */
const val TAG_SHEET_CONNECTORS = "station_sheet_connectors"

private val InfoNoteBg = Color(0xFFEDEFFB)
private val InfoNoteText = Color(0xFF5B61C4)
private val PanelGrey = Color(0xFFF4F6F5)
/**
 * Tints both the Directions icon and its label in the header's meta row.
 */
private val DirectionsBlue = Color(0xFF4067E2)

// Opens Google Maps directions to the station; falls back to any app that can view the URL.
private fun openDirections(context: Context, station: Station) {
    // The coordinates are appended with Kotlin's default Double formatting, so a station at 41.7,
    // 44.8 produces "destination=41.7,44.8" whatever the device locale.
    val uri = Uri.parse(
        "https://www.google.com/maps/dir/?api=1&destination=" +
            "${station.position.latitude},${station.position.longitude}",
    )
    // Limiting the intent to the Maps package makes startActivity throw ActivityNotFoundException
    // when that app is missing, which is what triggers the fallback below.
    val gmaps = Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps")
    try {
        context.startActivity(gmaps)
    } catch (e: ActivityNotFoundException) {
        // Sends the same web URI with no package set, so the system picks any activity that can
        // view it.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

/**
 * Station bottom sheet. The header renders immediately from the tapped marker's preview;
 * [DetailUi] drives the loading/error/loaded states. The Start CTA is disabled until a
 * connector is selected and startable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationSheet(
    detail: DetailUi,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onStartCharging: (Station, Connector) -> Unit,
    preselectConnectorId: String? = null,
    cardReadiness: com.dalsanex.ev_charger.ui.cards.StartCardReadiness =
        com.dalsanex.ev_charger.ui.cards.StartCardReadiness.NOT_CHECKED,
    onApproveCard: () -> Unit = {},
    liveSession: Boolean = false,
    onOpenSession: () -> Unit = {},
    reservations: ReservationUiState? = null,
    onReserve: (Connector) -> Unit = {},
    onCancelReservation: (ReservationDto) -> Unit = {},
) {
    // Loading and Error carry only a preview, while Loaded's full station also serves as the
    // header source. Hidden returns before any sheet is composed, so nothing is shown.
    val preview = when (detail) {
        is DetailUi.Loading -> detail.preview
        is DetailUi.Error -> detail.preview
        is DetailUi.Loaded -> detail.station
        DetailUi.Hidden -> return
    }
    // Skipping the partially expanded state makes the sheet open fully expanded, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val context = LocalContext.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // The header reads the preview in every state, so it stays on screen while the body
            // below switches between loading, error and loaded.
            StationHeader(station = preview, onDirections = { openDirections(context, preview) })
            Spacer(Modifier.height(16.dp))
            // Binding the state to d lets each branch use its subtype's fields, such as the error
            // details and the loaded station.
            when (val d = detail) {
                is DetailUi.Loading -> SheetLoading()
                is DetailUi.Error -> SheetError(d, onRetry)
                is DetailUi.Loaded -> LoadedBody(
                    d.station,
                    preselectConnectorId,
                    { onStartCharging(d.station, it) },
                    cardReadiness,
                    onApproveCard,
                    liveSession,
                    onOpenSession,
                    reservations,
                    onReserve,
                    onCancelReservation,
                )
                // Never reached, because Hidden already returned above. The branch is here only so
                // the when covers every DetailUi case.
                DetailUi.Hidden -> Unit
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun StationHeader(station: Station, onDirections: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank name falls back to the station_loading_name string, so the title row is never
        // empty.
        Text(
            text = station.name.ifBlank { stringResource(R.string.station_loading_name) },
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            style = PrimaryText,
        )
        // The "available of total" pill is drawn only for a positive total. With a total of zero
        // the header shows just the name.
        if (station.total > 0) {
            AvailabilityBadge(station.available, station.total)
        }
    }
    Spacer(Modifier.height(6.dp))
    // Meta row: pin + address · distance, then the Directions link.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(R.drawable.ic_location_pin),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = TextMuted,
        )
        Spacer(Modifier.width(4.dp))
        // Records whether any text is already in the row, so a dot separator goes only between
        // items and never leads the row.
        var wrote = false
        if (station.address.isNotBlank()) {
            Text(
                text = station.address,
                color = TextMuted,
                style = MutedText,
            )
            wrote = true
        }
        // Example: address "Main St" with distanceKm 12.34 gives "Main St · 12.3 …" followed by
        // another dot and Directions. With no address and no distance, Directions sits right after
        // the pin with no dot.
        station.distanceKm?.let { km ->
            if (wrote) Dot()
            Text(
                text = stringResource(R.string.station_distance_km, "%.1f".format(Locale.US, km)),
                color = TextMuted,
                style = MutedText,
            )
            wrote = true
        }
        // A separator before the Directions link, added only when an address or a distance was
        // written.
        if (wrote) Dot()
        // Directions link.
        Row(
            modifier = Modifier.clickable(onClick = onDirections),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_directions_round),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = DirectionsBlue,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = stringResource(R.string.station_directions),
                color = DirectionsBlue,
                style = MutedText,
            )
        }
    }
}

/**
 * The fixed 140dp height keeps a stable area under the header while details load.
 */
@Composable
private fun SheetLoading() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp)
            .testTag(TAG_SHEET_LOADING),
        contentAlignment = Alignment.Center,
    ) {
        AppLoadingIndicator()
    }
}

@Composable
private fun SheetError(error: DetailUi.Error, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(TAG_SHEET_ERROR),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A not-found error gets the muted tint. Every other error uses the offline status color.
        Icon(
            painter = painterResource(R.drawable.ic_error),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = if (error.notFound) TextMuted else StatusOffline,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = stationErrorText(error.code, error.notFound),
            color = TextMuted,
            style = MutedText,
        )
        // Retry is offered only when notFound is false.
        if (!error.notFound) {
            Spacer(Modifier.height(14.dp))
            OutlinedButton(
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag(TAG_SHEET_RETRY),
                shape = RoundedCornerShape(100.dp),
                border = BorderStroke(1.dp, BrandTeal),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = BrandTeal),
                content = actionRetryLabel,
            )
        }
    }
}

@Composable
private fun stationErrorText(code: String, notFound: Boolean): String = when {
    notFound -> stringResource(R.string.station_not_found)
    code == StationError.Network.code -> stringResource(R.string.err_network)
    else -> stringResource(R.string.station_error_generic)
}

@Composable
private fun LoadedBody(
    station: Station,
    preselectConnectorId: String?,
    onStartCharging: (Connector) -> Unit,
    cardReadiness: com.dalsanex.ev_charger.ui.cards.StartCardReadiness,
    onApproveCard: () -> Unit,
    liveSession: Boolean,
    onOpenSession: () -> Unit,
    reservations: ReservationUiState?,
    onReserve: (Connector) -> Unit,
    onCancelReservation: (ReservationDto) -> Unit,
) {
    // Reset the selection whenever the loaded station changes.
    var userSelectedId by remember(station.id) { mutableStateOf<String?>(null) }
    // The selection comes from defaultSelection, given the user's tap (or null) and the caller's
    // preselected id. It can be null, for example with no connectors, and then nothing is
    // highlighted.
    val selected = station.connectors.defaultSelection(userSelectedId, preselectConnectorId)
    // Start needs a startable selected connector and a card state that allows starting.
    val canStart = selected?.status?.isStartable == true && cardReadiness.allowsStart

    Column(modifier = Modifier.testTag(TAG_SHEET_CONNECTORS)) {
        // An empty connector list shows a text line instead of cards. Start stays disabled because
        // no connector can be selected.
        if (station.connectors.isEmpty()) {
            Text(
                text = stringResource(R.string.station_no_connectors),
                color = TextMuted,
                style = MutedText,
            )
        } else {
            // Tapping a card stores its id in the remembered state. The recomposition that follows
            // recomputes selected, canStart and the highlighted card.
            station.connectors.forEach { connector ->
                ConnectorCard(
                    connector = connector,
                    selected = connector.id == selected?.id,
                    onClick = { userSelectedId = connector.id },
                )
                Spacer(Modifier.height(10.dp))
            }
        }
    }

    // Hint for a preparing connector when no card-approval prompt is shown.
    if (selected?.status == ConnectorStatus.PREPARING && !cardReadiness.showsApproveCardCta) {
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.station_preparing_hint),
            color = TextMuted,
            style = MutedText,
        )
    }
    Spacer(Modifier.height(14.dp))
    // With a live session, the CTA opens the session instead of starting a new one.
    if (liveSession) {
        BrandPrimaryButton(text = stringResource(R.string.station_open_current_session), onClick = onOpenSession)
        return
    }
    // The payment explanation sits right above the Start button and is never shown with a live
    // session.
    Text(
        text = stringResource(R.string.sessions_card_payment_explanation),
        color = TextMuted,
        style = MutedText,
    )
    Spacer(Modifier.height(10.dp))
    BrandPrimaryButton(
        text = stringResource(R.string.cta_start_charging),
        onClick = { selected?.takeIf { canStart }?.let(onStartCharging) },
        enabled = canStart,
        containerColor = BrandMint,
        contentColor = Color.White,
        leadingIcon = R.drawable.ic_charging_start,
    )
    // Shown whenever the card state asks for approval, whether or not a connector is selected.
    if (cardReadiness.showsApproveCardCta) {
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = onApproveCard, modifier = Modifier.fillMaxWidth(), content = cardsStartGateCtaLabel)
    }

    // Booking section, shown only when [reservations] is provided; reserving follows
    // cardReadiness.allowsStart.
    if (reservations != null) {
        Spacer(Modifier.height(14.dp))
        ReserveBlock(
            connector = selected,
            state = reservations,
            cardAllowsStart = cardReadiness.allowsStart,
            onReserve = onReserve,
            onCancel = onCancelReservation,
        )
    }
}

@Composable
private fun AvailabilityBadge(available: Int, total: Int) {
    // The badge fill is the brand teal at 12% alpha, with text in full teal.
    Surface(shape = RoundedCornerShape(100.dp), color = BrandTeal.copy(alpha = 0.12f)) {
        Text(
            text = stringResource(R.string.station_available_count, available, total),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 1.dp),
            color = BrandTeal,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun ConnectorCard(connector: Connector, selected: Boolean, onClick: () -> Unit) {
    // Only AVAILABLE gets the teal accent. OCCUPIED, OFFLINE and PREPARING all use the busy color
    // for the border and the selected fill.
    val statusColor = if (connector.status == ConnectorStatus.AVAILABLE) BrandTeal else StatusBusy
    val shape = RoundedCornerShape(12.dp)
    // A selected card is filled with its status color at 12% alpha and gets a 2dp border instead
    // of 1.5dp.
    val bg = if (selected) statusColor.copy(alpha = 0.12f) else Color.White
    // Passing onClick to Surface makes the whole card one tap target.
    Surface(
        onClick = onClick,
        shape = shape,
        color = bg,
        border = BorderStroke(if (selected) 2.dp else 1.5.dp, statusColor),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Connector type icon tile.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .shadow(4.dp, RoundedCornerShape(12.dp))
                    .background(Color.White, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(connectorIconRes(connector.type)),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = OuterSpace,
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The position pill appears only when the connector has a position. Its
                    // semantics give it a spoken description built from the connector_sticker_cd
                    // string with that position.
                    connector.position?.let {
                        val positionCd = stringResource(R.string.connector_sticker_cd, it)
                        Surface(
                            modifier = Modifier.semantics(mergeDescendants = false) {
                                contentDescription = positionCd
                            },
                            shape = RoundedCornerShape(100.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, OuterSpace),
                        ) {
                            Text(
                                text = it,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
                                color = OuterSpace,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        text = connector.type,
                        modifier = Modifier.weight(1f),
                        color = TextPrimary,
                        style = PrimaryText,
                        fontFamily = FiraGo,
                    )
                    ConnectorStatusChip(status = connector.status)
                }
                Spacer(Modifier.height(4.dp))
                // Metadata row: power label + speed icon/text + cost.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The power label and its following dot appear only when the label is not
                    // blank. Otherwise the row starts with the speed icon.
                    if (connector.powerLabel.isNotBlank()) {
                        Text(
                            text = connector.powerLabel,
                            color = ConnectorMetaGrey,
                            style = MutedText,
                        )
                        Dot()
                    }
                    // Any speed other than FAST gets the slow icon and the slow label, and only
                    // FAST gets the amber tint.
                    val fast = connector.speed == ChargeSpeed.FAST
                    Icon(
                        painter = painterResource(
                            if (fast) R.drawable.ic_charge_fast else R.drawable.ic_charge_slow,
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (fast) FastChargeAmber else ConnectorMetaGrey,
                    )
                    Spacer(Modifier.width(2.dp))
                    Text(
                        text = stringResource(if (fast) R.string.speed_fast else R.string.speed_slow),
                        color = ConnectorMetaGrey,
                        style = MutedText,
                    )
                    // Tariff: per-energy and per-time rates.
                    val tariff = connector.tariff?.let { tariffText(it) }
                    if (tariff != null) {
                        // The weighted spacer pushes the tariff to the right end of the row.
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = tariff,
                            color = TextPrimary,
                            style = MutedText,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }
                // Live session line on occupied connectors with a known start.
                if (connector.status == ConnectorStatus.OCCUPIED && connector.startedMinAgo != null) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = stringResource(
                            R.string.connector_session,
                            connector.startedMinAgo,
                            connector.endsInMin ?: 0,
                        ),
                        color = FastChargeAmber,
                        style = MutedText,
                    )
                }
            }
        }
    }
}

// Joins the non-zero rates; null when neither is > 0.
@Composable
private fun tariffText(tariff: ConnectorTariff): String? {
    // Uses the first locale in the current configuration to format the rates.
    val locale = LocalConfiguration.current.locales[0]
    // The per-kWh part always comes first. Example: both rates above zero gives "<per-kWh> ·
    // <per-min>". Only a per-kWh rate gives a single part with no separator. Neither gives null.
    return buildList {
        if (tariff.perKwhMinor > 0) add(
            stringResource(R.string.tariff_per_kwh, formatRateAmount(tariff.perKwhMinor, tariff.currency, locale)),
        )
        if (tariff.perMinMinor > 0) add(
            stringResource(R.string.tariff_per_min, formatRateAmount(tariff.perMinMinor, tariff.currency, locale)),
        )
    }.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

@Composable
private fun ConnectorStatusChip(status: ConnectorStatus) {
    // A when expression over the enum must cover every status. AVAILABLE alone is teal, and the
    // other three share the busy color and differ only in label.
    val (color, label) = when (status) {
        ConnectorStatus.AVAILABLE -> BrandTeal to R.string.connector_available
        ConnectorStatus.OCCUPIED -> StatusBusy to R.string.connector_occupied
        ConnectorStatus.OFFLINE -> StatusBusy to R.string.connector_offline
        ConnectorStatus.PREPARING -> StatusBusy to R.string.connector_preparing
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(label),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun Dot() {
    // The spaces on both sides of the middle dot give the gap between items. The header's meta row
    // and the connector metadata row both use it.
    Text(
        text = "  ·  ",
        color = TextMuted,
        style = MutedText,
    )
}
