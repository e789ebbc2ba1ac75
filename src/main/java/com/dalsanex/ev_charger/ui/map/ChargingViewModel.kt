package com.dalsanex.ev_charger.ui.map

import com.dalsanex.ev_charger.data.ChargingStore
import com.dalsanex.ev_charger.network.dto.ReceiptDto
import java.time.OffsetDateTime

// Maps a backend session state to a phase; any state not listed counts as ACTIVE.
internal fun phaseFor(state: String): ChargingPhase = when (state.lowercase()) {
    "settled", "completed", "closed", "finished" -> ChargingPhase.COMPLETED
    "faulted", "failed", "error" -> ChargingPhase.FAILED
    "ended" -> ChargingPhase.ENDED
    "pending", "requested", "authorizing", "authorized", "preparing", "starting", "" -> ChargingPhase.STARTING
    else -> ChargingPhase.ACTIVE
}

/**
 * Amounts pass through in minor units as amountMinor gives them, each null when its part is
 * missing. Currency falls back to "GEL" when total or its currency is null. energyKwh is converted
 * to Float, which keeps about seven significant digits, so 12.3456789 shows as roughly 12.345679.
 */
fun ReceiptDto.toReceiptUi() = ReceiptUi(
    totalTetri = total?.amountMinor,
    energyTetri = energyCharge?.amountMinor,
    idleTetri = idleFee?.amountMinor,
    energyKwh = energyKwh.toFloat(),
    currency = total?.currency ?: "GEL",
    transactionId = rsGeId,
    receiptPdfUrl = pdfUrl,
)

/** Epoch-millis for an RFC-3339 instant, or null when absent, blank or unparsable. */
internal fun parseEpochMillis(rfc3339: String?): Long? = rfc3339?.takeIf { it.isNotBlank() }
    ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }

/** Project a live [Station]+[Connector] to the machine-save, started at [nowMs]. */
internal fun snapshotOf(station: Station, connector: Connector, nowMs: Long) = ChargingStore.Active(
    stationId = station.id,
    stationName = station.name,
    address = station.address,
    distanceKm = station.distanceKm,
    connectorId = connector.id,
    connectorType = connector.type,
    connectorPowerLabel = connector.powerLabel,
    startedAtMs = nowMs,
    ended = false,
)

/** Minimal [Connector] for a restored snapshot. */
internal fun rebuildConnector(a: ChargingStore.Active) = Connector(
    id = a.connectorId,
    type = a.connectorType,
    powerLabel = a.connectorPowerLabel,
    speed = ChargeSpeed.FAST,
    status = ConnectorStatus.OCCUPIED,
)

/** Minimal [Station] carrying one rebuilt connector, for a restored session. */
internal fun rebuildStation(a: ChargingStore.Active) = Station(
    id = a.stationId,
    name = a.stationName,
    city = TBILISI_VAKE,
    freeCount = 0,
    totalCount = 1,
    distanceKm = a.distanceKm,
    address = a.address,
    connectors = listOf(rebuildConnector(a)),
)
