// Stand-in for the Google Maps renderer, which is not rebuilt: a plain Compose area in the map's
// place. It reports the bounds it shows around its centre (dragging pans it) and draws each
// station as a tappable chip with its pin label in its status colour.
package com.dalsanex.ev_charger.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.roundToInt

/** Half the shown span in degrees: about 3 km each way around the centre. */
private const val HALF_LAT = 0.025
private const val HALF_LNG = 0.035

private val MapGround = Color(0xFFEAF1EE)

/** The bounds the stand-in shows around [center]. */
fun visibleBounds(center: LatLng): LatLngBounds = LatLngBounds(
    LatLng(center.latitude - HALF_LAT, center.longitude - HALF_LNG),
    LatLng(center.latitude + HALF_LAT, center.longitude + HALF_LNG),
)

/**
 * The map area: reports [visibleBounds] of [center] through [onCameraMoved] whenever the centre
 * changes, pans through [onCenterChange] on drag, and shows [stations] inside the bounds as
 * markers that call [onStationTapped].
 */
@Composable
fun MapStandIn(
    center: LatLng,
    stations: List<Station>,
    onCenterChange: (LatLng) -> Unit,
    onCameraMoved: (LatLngBounds) -> Unit,
    onStationTapped: (Station) -> Unit,
    modifier: Modifier = Modifier,
) {
    val bounds = visibleBounds(center)
    LaunchedEffect(bounds) { onCameraMoved(bounds) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    val latest by rememberUpdatedState(center)
    Box(
        modifier
            .background(MapGround)
            .onSizeChanged { size = it }
            .pointerInput(Unit) {
                detectDragGestures { change, drag ->
                    change.consume()
                    if (size.width > 0 && size.height > 0) {
                        onCenterChange(
                            LatLng(
                                latest.latitude + drag.y / size.height * 2 * HALF_LAT,
                                latest.longitude - drag.x / size.width * 2 * HALF_LNG,
                            ),
                        )
                    }
                }
            },
    ) {
        stations.forEach { station ->
            val x = (station.position.longitude - bounds.southwest.longitude) / (2 * HALF_LNG)
            val y = (bounds.northeast.latitude - station.position.latitude) / (2 * HALF_LAT)
            if (x in 0.0..1.0 && y in 0.0..1.0) {
                StationMarker(
                    station = station,
                    onClick = { onStationTapped(station) },
                    modifier = Modifier.offset { IntOffset((x * size.width).roundToInt(), (y * size.height).roundToInt()) },
                )
            }
        }
    }
}

/** One station: its pin label on a chip in its status colour. */
@Composable
private fun StationMarker(station: Station, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { contentDescription = station.name },
        shape = RoundedCornerShape(100.dp),
        color = station.status.color,
        shadowElevation = 2.dp,
    ) {
        Text(
            text = station.pinLabel,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** What the marker colours mean. */
@Composable
fun MapLegend(modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(100.dp), color = Color.White, shadowElevation = 2.dp) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf(
                StationStatus.AVAILABLE to R.string.legend_available,
                StationStatus.BUSY to R.string.legend_busy,
                StationStatus.OFFLINE to R.string.legend_offline,
            ).forEach { (status, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).background(status.color, CircleShape))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(label), color = TextMuted, fontSize = 11.sp)
                }
            }
        }
    }
}
