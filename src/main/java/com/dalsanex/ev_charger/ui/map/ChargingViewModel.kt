package com.dalsanex.ev_charger.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalsanex.ev_charger.data.ChargingStore
import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.data.repository.StationRepository
import com.dalsanex.ev_charger.network.ChargingError
import com.dalsanex.ev_charger.network.SessionEvent
import com.dalsanex.ev_charger.network.dto.MoneyDto
import com.dalsanex.ev_charger.network.dto.ReceiptDto
import com.dalsanex.ev_charger.network.dto.SessionDto
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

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
    totalMinor = total?.amountMinor,
    energyChargeMinor = energyCharge?.amountMinor,
    idleFeeMinor = idleFee?.amountMinor,
    energyKwh = energyKwh.toFloat(),
    currency = total?.currency ?: "GEL",
    rsGeId = rsGeId,
    pdfUrl = pdfUrl,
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
    startedAt = nowMs,
    ended = false,
)

/** Minimal [Connector] for a restored snapshot. */
internal fun rebuildConnector(saved: ChargingStore.Active) = Connector(
    id = saved.connectorId,
    type = saved.connectorType,
    powerLabel = saved.connectorPowerLabel,
    speed = ChargeSpeed.FAST,
    status = ConnectorStatus.OCCUPIED,
)

/** Minimal [Station] carrying one rebuilt connector, for a restored session. */
internal fun rebuildStation(saved: ChargingStore.Active) = Station(
    id = saved.stationId,
    name = saved.stationName,
    position = TBILISI_VAKE,
    available = 0,
    total = 1,
    distanceKm = saved.distanceKm,
    address = saved.address,
    connectors = listOf(rebuildConnector(saved)),
)

class ChargingViewModel(
    internal val repo: ChargingRepository,
    internal val store: ChargingStore,
    /** Optional station repository used to resolve the connector site when rebuilding a live
     * session from the server (see [openSession]). */
    private val stations: StationRepository? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Caps the `Ended` / awaiting-receipt state before it is marked as timed out. */
    private val endedCapMs: Long = ENDED_CAP_MS,
) : ViewModel() {

    // Null means idle, with no charging flow open.
    internal val _state = MutableStateFlow<ChargingUiState?>(null)
    val state: StateFlow<ChargingUiState?> = _state.asStateFlow()

    /** True once [openSession] failed to load the chosen session; cleared by [dismissOpenFailed]. */
    private val _openFailed = MutableStateFlow(false)
    val openFailed: StateFlow<Boolean> = _openFailed.asStateFlow()

    private var startJob: Job? = null
    private var streamJob: Job? = null
    private var stopJob: Job? = null
    private var startTimeoutJob: Job? = null
    private var endedCapJob: Job? = null

    /** When this client first observed `stopping`; anchors the wall-clock grace that guards
     * against a `stopping` that never settles. */
    private var stoppingSeenAt: Long? = null

    init {
        resume()
    }

    /** Re-read last-known state, then refresh from the server and open the live stream — but
     * only while not terminal. */
    private fun resume() {
        val snap = store.load() ?: return
        val station = rebuildStation(snap)
        val connector = rebuildConnector(snap)
        // A stored ended snapshot restores as COMPLETED and arms no start timeout.
        val phase = if (snap.ended) ChargingPhase.COMPLETED else ChargingPhase.STARTING
        _state.value = ChargingUiState(
            station = station,
            connector = connector,
            phase = phase,
            correlationId = snap.correlationId.ifBlank { null },
            startedAtEpochMs = snap.startedAt,
        )
        if (!snap.ended) armStartTimeout()
        viewModelScope.launch {
            val corrId = snap.correlationId
            if (corrId.isNotBlank()) {
                repo.session(corrId)
                    .onSuccess { dto -> applySnapshot(corrId, dto) }
                    .onFailure { e ->
                        if (e is ChargingError && e.isNotFound) {
                            // Only a not-found ends the restore. Other failures fall through and
                            // still open the stream, because the session may exist.
                            _state.value = _state.value?.copy(phase = ChargingPhase.FAILED, errorCode = e.code)
                            store.clear()
                            return@launch
                        }
                    }
                if (!isTerminal()) connect(corrId)
            } else {
                repo.activeSessions()
                    .onSuccess { list ->
                        val match = list.firstOrNull { it.connectorId.isBlank() || it.connectorId == snap.connectorId }
                        if (match != null) {
                            _state.value = _state.value?.copy(correlationId = match.correlationId)
                            store.setCorrelationId(match.correlationId)
                            applySnapshot(match.correlationId, match)
                            if (!isTerminal()) connect(match.correlationId)
                        } else {
                            // No server session matches, so the stale local snapshot is discarded
                            // and the UI returns to idle.
                            store.clear()
                            _state.value = null
                        }
                    }
            }
        }
    }

    /** Attach to an existing session chosen from the Charging-tab list. Fetches the full snapshot,
     * resolves the station/connector from the connector id, and opens the live stream — or, for a
     * terminal session, renders the `ended`/receipt view straight from the snapshot. Ignored while
     * a live session is open. If the snapshot can't be loaded it signals the host via
     * [openFailed]. */
    fun openSession(correlationId: String) {
        // Reopening the session already shown, or opening another while one is live, is ignored so
        // the running stream is not torn down.
        if (_state.value?.correlationId == correlationId || hasLiveSession) return
        viewModelScope.launch {
            val dto = repo.session(correlationId).getOrElse {
                _openFailed.value = true
                return@launch
            }
            // Resolve the site from the connector id so the sheet renders. `.getOrNull()` treats a
            // failed lookup as unknown, leaving empty placeholders.
            val site = dto.connectorId.takeIf { it.isNotBlank() }?.let { stations?.connectorSite(it)?.getOrNull() }
            val station = Station(
                id = site?.stationId ?: "",
                name = site?.stationName ?: "",
                position = TBILISI_VAKE, available = 0, total = 1,
                connectors = listOf(
                    Connector(dto.connectorId, site?.connectorType ?: "",
                        site?.powerLabel ?: "", ChargeSpeed.FAST, ConnectorStatus.OCCUPIED),
                ),
            )
            val connector = station.connectors.first()
            // Fresh tab session — drop anything from a prior one.
            cancelStartTimeout(); startJob?.cancel(); streamJob?.cancel(); stopJob?.cancel()
            endedCapJob?.cancel(); stoppingSeenAt = null
            // If the server start time is missing or unparseable, the timer starts from the moment
            // of opening.
            val startedAt = parseEpochMillis(dto.startedAt) ?: now()
            _state.value = ChargingUiState(station, connector, ChargingPhase.STARTING,
                correlationId = correlationId, startedAtEpochMs = startedAt)
            // Terminal sessions are not persisted. If they were, the next resume() would treat
            // them as still running.
            val terminal = phaseFor(dto.state).let { it == ChargingPhase.COMPLETED || it == ChargingPhase.FAILED }
            if (!terminal) {
                store.start(snapshotOf(station, connector, startedAt))
                store.setCorrelationId(correlationId)
            } else {
                store.clear()
            }
            applySnapshot(correlationId, dto)   // renders ended/receipt (terminal) or the live view
            if (!isTerminal()) connect(correlationId)   // open a stream only for a live session
        }
    }

    fun start(station: Station, connector: Connector) {
        // This local value shadows the `now` property, so the persisted and displayed start times
        // are identical.
        val now = now()
        store.start(snapshotOf(station, connector, now))
        _state.value = ChargingUiState(
            station = station,
            connector = connector,
            phase = ChargingPhase.STARTING,
            startedAtEpochMs = now,
        )
        stoppingSeenAt = null
        armStartTimeout()
        // Each call generates a new key, so retry() sends a different one.
        val key = UUID.randomUUID().toString()
        startJob?.cancel()
        startJob = viewModelScope.launch {
            repo.start(connector.id, key).fold(
                onSuccess = { corrId ->
                    store.setCorrelationId(corrId)
                    _state.update { s -> s?.copy(correlationId = corrId) }
                    connect(corrId)   // live stream; phase advances when the snapshot reports `active`
                },
                onFailure = { e ->
                    cancelStartTimeout()
                    store.clear()
                    _state.update { s -> s?.copy(phase = ChargingPhase.FAILED, errorCode = codeOf(e)) }
                },
            )
        }
    }

    /** Request the stop. Only meaningful while `active`; ignored otherwise. */
    fun stop() {
        // Without a correlation id there is nothing to stop on the server, so this closes the flow
        // even when the phase is not ACTIVE.
        val corrId = _state.value?.correlationId ?: run { exit(); return }
        if (_state.value?.phase != ChargingPhase.ACTIVE) return
        // The stream (and its reconnect loop) stays open while stopping; the terminal state is
        // applied by the stream or the snapshot reconcile.
        _state.update { s -> s?.copy(phase = ChargingPhase.STOPPING) }
        stopJob?.cancel()
        stopJob = viewModelScope.launch {
            // Active is restored only if the phase is still STOPPING. If the stream already moved
            // to ENDED or COMPLETED, that state is left alone.
            repo.stop(corrId).onFailure {
                // Stop request itself failed — fall back to active so the user can retry.
                _state.update { s -> if (s?.phase == ChargingPhase.STOPPING) s.copy(phase = ChargingPhase.ACTIVE) else s }
            }
        }
    }

    /** Leave the terminal receipt and return to the idle map. */
    fun exit() {
        // Jobs are cancelled before the state is nulled. Any update that still lands finds null
        // and leaves it null.
        cancelStartTimeout()
        startJob?.cancel(); startJob = null
        streamJob?.cancel(); streamJob = null
        stopJob?.cancel(); stopJob = null
        endedCapJob?.cancel(); endedCapJob = null
        stoppingSeenAt = null
        store.clear()
        _state.value = null
    }

    fun dismissOpenFailed() { _openFailed.value = false }

    /** True while a charging flow is open (even before its first snapshot lands) and not terminal. */
    val hasLiveSession: Boolean
        get() = _state.value != null && !isTerminal()

    /** Retry the start after a failure with the same station and connector. */
    fun retry() {
        val s = _state.value ?: return
        start(s.station, s.connector)
    }

    // ---- internals -------------------------------------------------------

    private fun armStartTimeout() {
        startTimeoutJob?.cancel()
        startTimeoutJob = viewModelScope.launch {
            delay(START_TIMEOUT_MS)
            // The timeout applies only while STARTING. Once any event or snapshot has advanced the
            // phase, it is a no-op.
            if (_state.value?.phase == ChargingPhase.STARTING) failStart()
        }
    }

    private fun cancelStartTimeout() { startTimeoutJob?.cancel(); startTimeoutJob = null }

    // The start request and stream are cancelled, but the stored snapshot is kept.
    private fun failStart() {
        startJob?.cancel(); startJob = null
        streamJob?.cancel(); streamJob = null
        _state.update { s ->
            if (s?.phase == ChargingPhase.STARTING) {
                s.copy(phase = ChargingPhase.FAILED, errorCode = START_TIMEOUT_CODE)
            } else s
        }
    }

    /** Open the event stream with auto-reconnect, alongside a periodic reconcile poll. Both stop
     * once the session is terminal. */
    internal fun connect(correlationId: String) {
        streamJob?.cancel()
        streamJob = viewModelScope.launch {
            // The poller runs as a child of streamJob, so cancelling the stream also cancels the
            // poll.
            val reconcilePoller = launch { reconcilePoller(this@ChargingViewModel, correlationId) }
            reconcile(correlationId)   // immediate first pull
            while (isActive && !isTerminal()) {
                // collect returns when the stream closes. The loop then waits and reconnects
                // unless the session became terminal meanwhile.
                repo.events(correlationId).collect(ConnectEventCollector(this@ChargingViewModel, correlationId))
                if (isTerminal()) break
                delay(RECONNECT_DELAY_MS)
                reconcile(correlationId)   // terminal/amount may have landed during the gap
            }
            reconcilePoller.cancel()
        }
    }

    internal suspend fun onEvent(correlationId: String, ev: SessionEvent) {
        when (ev) {
            SessionEvent.Open -> reconcile(correlationId)   // (re)connected — pull truth
            is SessionEvent.Started -> _state.update { s ->
                s?.copy(
                    phase = if (s.phase == ChargingPhase.STARTING) ChargingPhase.ACTIVE else s.phase,
                    startedAtEpochMs = parseEpochMillis(ev.startedAt) ?: s.startedAtEpochMs,
                )
            }
            is SessionEvent.Sample -> if (_state.value?.phase != ChargingPhase.ENDED) {
                applyLive(
                    ev.energyKwh, ev.powerKw, ev.socPercent, ev.socKnown, ev.costMinor, ev.currency,
                )
                // A funded amount without a currency is taken as GEL.
                absorbFunding(ev.fundedMinor?.let { MoneyDto(it, ev.fundedCurrency ?: "GEL") }, stopReason = null)
            }
            is SessionEvent.Ended -> enterEnded(
                endedAtMs = parseEpochMillis(ev.endedAt),
                stopReason = ev.stopReason,
                totalEnergyKwh = ev.totalEnergyKwh,
            )
            is SessionEvent.Completed -> onCompleted(
                correlationId = correlationId, endedAtMs = parseEpochMillis(ev.endedAt),
                stopReason = ev.stopReason,
                refund = ev.refundMinor?.let { MoneyDto(it, ev.refundCurrency ?: ev.currency) },
                energyKwh = ev.totalEnergyKwh, totalMinor = ev.totalCostMinor,
                idleFeeMinor = ev.idleFeeMinor, currency = ev.currency,
            )
            is SessionEvent.Failed -> settleFailure(ev.errorCode)
            is SessionEvent.StreamError -> Unit   // transient; the reconnect loop in [connect] handles it
        }
    }

    /** Fetch the session snapshot and merge it; a failed fetch is ignored. */
    internal suspend fun reconcile(correlationId: String) {
        val dto = repo.session(correlationId).getOrNull() ?: return
        applySnapshot(correlationId, dto)
    }

    private suspend fun applySnapshot(correlationId: String, dto: SessionDto) {
        // Once the receipt-pending cap has expired, snapshots are dropped, so a late poll cannot
        // revive or change the timed-out view.
        if (_state.value?.receiptPendingTimedOut == true) return
        // Absorb funding and refunds from every snapshot; a null funding with a blank stop
        // reason is a no-op.
        absorbFunding(dto.funded, dto.stopReason)
        setRefunds(dto)
        val wire = dto.state.lowercase()
        // Any other state resets the anchor, so a `stopping` that recurs later starts its grace
        // from zero.
        if (wire != "stopping") stoppingSeenAt = null   // only a continuous stopping span accrues grace

        // `ended` is terminal, and a `stopping` older than the grace is taken as ended too.
        if (wire == "ended") {
            // A snapshot carries no final total, so 0.0 keeps the last live energy reading.
            enterEnded(endedAtMs = parseEpochMillis(dto.endedAt), stopReason = dto.stopReason, totalEnergyKwh = 0.0)
            return
        }
        if (wire == "stopping" && stoppedLongEnough()) {
            enterEnded(endedAtMs = null, stopReason = dto.stopReason, totalEnergyKwh = 0.0)
            return
        }

        when (val phase = phaseFor(dto.state)) {
            ChargingPhase.COMPLETED -> onCompleted(
                correlationId = correlationId, endedAtMs = parseEpochMillis(dto.endedAt),
                stopReason = dto.stopReason, refund = null,
                energyKwh = dto.energyKwh, totalMinor = dto.currentCost?.amountMinor,
                idleFeeMinor = null, currency = dto.currentCost?.currency ?: "GEL",
            )
            ChargingPhase.FAILED -> settleFailure(dto.errorCode)
            // Still starting: the phase advances only once the snapshot reports `active`.
            ChargingPhase.STARTING -> Unit
            else -> if (_state.value?.phase != ChargingPhase.ENDED) {
                _state.update { s ->
                    // Never downgrade the forward-only `stopping` phase to `active`: a reconcile GET
                    // landing late after Stop must not clear the "Stopping…" UI.
                    s?.copy(
                        phase = if (s.phase == ChargingPhase.STOPPING) ChargingPhase.STOPPING else ChargingPhase.ACTIVE,
                        backendState = dto.state,
                        // Adopt the server's start time when it reports one.
                        startedAtEpochMs = parseEpochMillis(dto.startedAt) ?: s.startedAtEpochMs,
                    )
                }
                applyLive(
                    dto.energyKwh, dto.powerKw, dto.socPercent, dto.socPercent > 0.0,
                    dto.currentCost?.amountMinor, dto.currentCost?.currency ?: "GEL",
                )
            }
        }
    }

    private fun absorbFunding(funded: MoneyDto?, stopReason: String?) {
        // Passing nothing leaves the state untouched, so earlier funding and reason are never
        // cleared.
        if (funded == null && stopReason.isNullOrBlank()) return
        _state.update { s ->
            s?.copy(
                funded = funded ?: s.funded,
                stopReason = stopReason?.takeIf { it.isNotBlank() } ?: s.stopReason,
            )
        }
    }

    private fun setRefunds(dto: SessionDto) {
        _state.update { s -> s?.copy(refundPending = dto.refundPending, refundRejected = dto.refundRejected) }
    }

    private fun applyLive(energyKwh: Double, powerKw: Double, soc: Double, socKnown: Boolean, costMinor: Long?, currency: String) {
        _state.update { s ->
            s?.copy(
                phase = if (s.phase == ChargingPhase.STARTING) ChargingPhase.ACTIVE else s.phase,
                socPercent = if (socKnown) soc.toFloat() else s.socPercent,
                socKnown = s.socKnown || socKnown,
                energyKwh = energyKwh.toFloat(),
                powerKw = powerKw.toFloat(),
                costMinor = costMinor ?: s.costMinor,
                currency = currency,
            )
        }
    }

    private suspend fun onCompleted(
        correlationId: String, endedAtMs: Long?, stopReason: String?, refund: MoneyDto?,
        energyKwh: Double, totalMinor: Long?, idleFeeMinor: Long?, currency: String,
    ) {
        // The single transition into `COMPLETED`: both the stream's `Completed` and a snapshot
        // reporting `completed` route here. Then the receipt is fetched.
        endedCapJob?.cancel()
        // The store is marked ended before the receipt fetch, so a restart during the fetch
        // restores as COMPLETED.
        store.markEnded()
        _state.update { s ->
            s?.copy(
                phase = ChargingPhase.COMPLETED,
                energyKwh = if (energyKwh.toFloat() > 0f) energyKwh.toFloat() else s.energyKwh,
                costMinor = totalMinor ?: s.costMinor,
                currency = currency,
                endedAtEpochMs = endedAtMs ?: s.endedAtEpochMs,
                stopReason = stopReason?.takeIf { it.isNotBlank() } ?: s.stopReason,
                refundReturned = refund ?: s.refundReturned,
                receipt = s.receipt ?: ReceiptUi(
                    totalMinor ?: s.costMinor, null, idleFeeMinor,
                    if (energyKwh.toFloat() > 0f) energyKwh.toFloat() else s.energyKwh, currency,
                ),
            )
        }
        fetchReceipt(correlationId)
    }

    /** Pull the receipt after settlement. A not-found is retried up to [RECEIPT_TRIES] times with
     * [RECEIPT_RETRY_MS] between attempts, then the receipt is left as it is; any other failure
     * gives up at once. The settlement details are fetched first. */
    internal suspend fun fetchReceipt(correlationId: String) {
        fetchSettlementDetails(correlationId)
        // At most 4 attempts with 3 pauses of 1500 ms between them, about 4.5 s of waiting in
        // total.
        repeat(RECEIPT_TRIES) { attempt ->
            when (val outcome = toReceiptOrRetry(repo.receipt(correlationId))) {
                is ReceiptOutcome.Ok -> {
                    _state.update { s -> s?.copy(receipt = outcome.receipt) }
                    return
                }
                // There is no pause after the last attempt.
                ReceiptOutcome.Retry -> if (attempt < RECEIPT_TRIES - 1) delay(RECEIPT_RETRY_MS)
                ReceiptOutcome.GiveUp -> return
            }
        }
    }

    private fun toReceiptOrRetry(result: Result<ReceiptDto>): ReceiptOutcome = result.fold(
        onSuccess = { ReceiptOutcome.Ok(it.toReceiptUi()) },
        onFailure = { if (it is ChargingError && it.isNotFound) ReceiptOutcome.Retry else ReceiptOutcome.GiveUp },
    )

    /** Pull the payments list and the latest session snapshot's funding and refunds. Failures are
     * ignored and leave the current state as it is. */
    private suspend fun fetchSettlementDetails(correlationId: String) {
        repo.payments(correlationId)
            .onSuccess { list -> _state.update { s -> s?.copy(cardPayments = list) } }
        repo.session(correlationId)
            .onSuccess { dto ->
                absorbFunding(dto.funded, dto.stopReason)
                setRefunds(dto)
            }
    }

    private sealed interface ReceiptOutcome {
        data class Ok(val receipt: ReceiptUi) : ReceiptOutcome
        data object Retry : ReceiptOutcome
        data object GiveUp : ReceiptOutcome
    }

    // A blank or null code keeps any earlier error code.
    private fun settleFailure(code: String?) {
        cancelStartTimeout()
        endedCapJob?.cancel()
        _state.update { s ->
            s?.copy(
                phase = ChargingPhase.FAILED,
                errorCode = code?.takeIf { it.isNotBlank() } ?: s.errorCode,
            )
        }
    }

    /** Enter the done-charging `ended` state. Sets `endedAt` (the timer's locked display) and arms
     * the receipt-pending cap. Ignored once the session is completed or failed.
     *
     * `totalEnergyKwh` of 0.0 means "not provided" and keeps the last live reading. */
    private fun enterEnded(endedAtMs: Long?, stopReason: String?, totalEnergyKwh: Double) {
        val cur = _state.value ?: return
        // COMPLETED and FAILED outrank ENDED. A late Ended event or `ended` snapshot must not pull
        // a settled session back.
        if (cur.phase == ChargingPhase.COMPLETED || cur.phase == ChargingPhase.FAILED) return
        cancelStartTimeout()
        _state.update {
            it?.copy(
                phase = ChargingPhase.ENDED,
                energyKwh = if (it.phase != ChargingPhase.ENDED && totalEnergyKwh > 0.0) {
                    totalEnergyKwh.toFloat()
                } else {
                    it.energyKwh
                },
                endedAtEpochMs = endedAtMs ?: it.endedAtEpochMs ?: now(),
                stopReason = stopReason?.takeIf { r -> r.isNotBlank() } ?: it.stopReason,
                errorCode = null,
            )
        }
        // This re-arms on every entry, but always from the locked `endedAt`, so duplicate Ended
        // events never extend the cap.
        armEndedCap()
    }

    /** Arm the receipt-pending cap, measured from the locked `endedAt`. */
    private fun armEndedCap() {
        val endedAt = _state.value?.endedAtEpochMs ?: return
        endedCapJob?.cancel()
        // Time already spent in `ended` is subtracted from the cap. If the clock reads earlier
        // than `endedAt`, the elapsed time is clamped to 0 and the full cap applies. Example: cap
        // 600000 ms and `endedAt` 240000 ms ago gives 360000 ms remaining.
        val remaining = endedCapMs - (now() - endedAt).coerceAtLeast(0L)
        if (remaining <= 0L) {
            expireEnded()
        } else {
            endedCapJob = viewModelScope.launch { expireEndedAfter(this@ChargingViewModel, remaining) }
        }
    }

    internal fun expireEnded() {
        // Only an unresolved `ended` times out. If COMPLETED or FAILED arrived first, the cap is a
        // no-op.
        if (_state.value?.phase != ChargingPhase.ENDED) return
        _state.update { s -> s?.copy(receiptPendingTimedOut = true) }
        // Stopping the stream here, together with receiptPendingTimedOut, makes isTerminal() true,
        // so the reconnect loop does not restart it.
        streamJob?.cancel(); streamJob = null
        store.clear()
    }

    /** True once `stopping` has persisted for [STOPPING_GRACE_MS] of wall-clock, anchored at its
     * first observation. */
    private fun stoppedLongEnough(): Boolean {
        // The first call only records the anchor and returns false, since 0 < 180000. A later call
        // returns true once 180000 ms have passed since that first observation, e.g. first seen at
        // t, then true from t + 180000.
        val seen = stoppingSeenAt ?: now().also { stoppingSeenAt = it }
        return now() - seen >= STOPPING_GRACE_MS
    }

    // A null state counts as terminal. After exit() or a cleared restore, the stream and poll
    // loops stop and hasLiveSession is false.
    internal fun isTerminal(): Boolean = _state.value?.let {
        it.phase == ChargingPhase.COMPLETED || it.phase == ChargingPhase.FAILED || it.receiptPendingTimedOut
    } ?: true

    // Non-ChargingError failures map to this generic code.
    private fun codeOf(e: Throwable): String = (e as? ChargingError)?.code ?: "client.unknown"

    internal companion object {
        /** How long a session may stay `starting` before the start fails. */
        const val START_TIMEOUT_MS = 45_000L

        /** Error code set when the start times out. */
        const val START_TIMEOUT_CODE = "charging.start_timeout"

        const val STARTING_POLL_MS = 3_000L

        /** Default cap on the `Ended` / awaiting-receipt state. */
        const val ENDED_CAP_MS = 10 * 60_000L

        /** Interval of the periodic reconcile poll while the stream is open. */
        const val RECONCILE_POLL_MS = 5_000L

        /** Receipt fetch attempts on a not-found, and the pause between them. */
        const val RECEIPT_TRIES = 4
        const val RECEIPT_RETRY_MS = 1_500L

        /** Pause before reconnecting the stream and reconciling. */
        const val RECONNECT_DELAY_MS = 2_000L

        /** Wall-clock grace for a continuous `stopping` span before it's taken as ended. */
        const val STOPPING_GRACE_MS = 180_000L
    }
}
