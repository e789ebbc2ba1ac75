package com.dalsanex.ev_charger.ui.map

import com.google.android.gms.maps.model.LatLng
import com.dalsanex.ev_charger.R

/** Vake, Tbilisi. */
val TBILISI_VAKE = LatLng(41.7094, 44.7660)

/** Map the API connector_type to a representative drawable icon. */
fun connectorIconRes(type: String): Int = when {
    // Checks are case-insensitive and run top to bottom, so a type matching several rules gets the
    // earlier icon.
    type.contains("nacs", true) || type.contains("tesla", true) -> R.drawable.tesla
    type.contains("ccs", true) -> R.drawable.ccs_1
    type.contains("Demo", true) -> R.drawable.chademo
    // A "gb" connector type containing "dc" must be checked before the plain "gb" rule, since the
    // first matching branch wins.
    type.contains("gb", true) && type.contains("dc", true) -> R.drawable.gb_t_dc
    type.contains("gb", true) -> R.drawable.gb_t_ac
    type.contains("type 2", true) -> R.drawable.type_2
    type.contains("type 1", true) -> R.drawable.type_1
    else -> R.drawable.ic_ev_plug
}

/**
 * Pick the connector to show on the panel: the tapped one if present, else the
 * QR-scanned one, else a charger already PREPARING, else an AVAILABLE one, else the first.
 */
fun List<Connector>.defaultSelection(tappedId: String?, scannedId: String?): Connector? =
    find { it.id == tappedId }
        ?: find { it.id == scannedId }
        ?: find { it.status == ConnectorStatus.PREPARING }
        ?: find { it.status == ConnectorStatus.AVAILABLE }
        ?: firstOrNull()

/** Local name/id/serial search over loaded stations (name contains, id prefix, serial contains). */
fun List<Station>.searchStations(query: String, limit: Int = 8): List<Station> {
    // A query like " #AB12" becomes "ab12"; a blank query returns no stations.
    val q = query.trim().removePrefix("#").lowercase()
    if (q.isEmpty()) return emptyList()
    return filter { s ->
        s.name.lowercase().contains(q) ||
            s.id.lowercase().startsWith(q) ||
            (s.serial?.lowercase()?.contains(q) == true)
    }.sortedWith(compareBy(nullsLast()) { it.distanceKm }).take(limit)
}
