package com.dalsanex.ev_charger.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalsanex.ev_charger.data.repository.ChargingRepository
import com.dalsanex.ev_charger.data.repository.StationRepository
import com.dalsanex.ev_charger.network.ChargingError
import com.dalsanex.ev_charger.ui.map.toReceiptUi

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Charge history, paged from the backend sessions list, with a detail panel
 * (receipt and payments) for the opened session.
 */
class HistoryViewModel(
  private val charging: ChargingRepository,
  private val stations: StationRepository,
) : ViewModel() {

  private val _state = MutableStateFlow(HistoryUiState())
  val state: StateFlow<HistoryUiState> = _state.asStateFlow()

  private val _detail = MutableStateFlow<SessionDetail?>(null)
  val detail: StateFlow<SessionDetail?> = _detail.asStateFlow()

  private var nextCursor: String? = null
  private var loadJob: Job? = null
  private var detailJob: Job? = null
  /**
   * Zero until the first successful fetch, so the first refreshIfStale always reloads.
   */
  private var loadedAtMs: Long = 0L

  /** Full load: fresh query for the current range, the first page replaces the rows. */
  fun load() {
    loadJob?.cancel()
    _state.update { it.copy(loading = true, errorCode = null) }
    nextCursor = null
    loadJob = viewModelScope.launch { fetch(append = false, cursor = null) }
  }

  /** Refresh that only refires if the last load is stale. */
  fun refreshIfStale() {
    if (_state.value.loading) return
    if (System.currentTimeMillis() - loadedAtMs < STALE_AFTER_MS) return
    load()
  }

  /** Cursor-paged infinite scroll. */
  fun loadMore() {
    // Without a cursor there is nothing more to page. load() clears it, so scrolling during a full
    // reload does nothing.
    val cursor = nextCursor ?: return
    // No append during a full load, and only one append at a time, so the same page is never added
    // twice.
    if (_state.value.loading || _state.value.loadingMore) return
    _state.update { it.copy(loadingMore = true) }
    // Held in loadJob, so a full load started meanwhile cancels this append.
    loadJob = viewModelScope.launch { fetch(append = true, cursor = cursor) }
  }

  /** Changing the range reloads from the first page — cursors don't survive new bounds. */
  fun setRange(range: DateRange?) {
    // An unchanged range keeps the current rows and cursor.
    if (range == _state.value.range) return
    _state.update { it.copy(range = range) }
    load()
  }

  /** Station label filter — client-side, no refetch. */
  fun setStation(station: String?) {
    _state.update { it.copy(station = station) }
  }

  fun open(record: ChargeRecord) {
    _detail.value = SessionDetail(record = record)
    detailJob?.cancel()
    // Only settled sessions have a receipt and payments to fetch, so other sessions show just the
    // record.
    if (record.outcome != SessionOutcome.SETTLED) return
    detailJob = viewModelScope.launch {
      // The two detail sections load independently — a failed leg just stays out.
      launch {
        charging.payments(record.id).onSuccess { ledger ->
          updateDetail(record.id) { it.copy(payments = ledger) }
        }
      }
      charging.receipt(record.id)
        .onSuccess { dto ->
          updateDetail(record.id) { it.copy(receipt = dto.toReceiptUi(), receiptNotFound = false) }
        }
        .onFailure { error ->
          // No receipt exists for this session — mark it in the panel.
          if (error is ChargingError && error.isNotFound) {
            // Other receipt failures leave the flag unset and the section empty.
            updateDetail(record.id) { it.copy(receiptNotFound = true) }
          }
        }
    }
  }

  fun closeDetail() {
    detailJob?.cancel()
    _detail.value = null
  }

  private suspend fun fetch(append: Boolean, cursor: String?) {
    val range = _state.value.range
    // Send the range as RFC3339 bounds in the display zone: start of the first day
    // up to the start of the day after the last one (exclusive).
    fun startOfDayRfc3339(day: LocalDate) = day.atStartOfDay(DisplayZone).format(RFC3339)
    // Example: a range of the 3rd to the 5th sends since = 3rd 00:00 and until = 6th 00:00 in the
    // display zone.
    charging.listSessions(
      since = range?.start?.let(::startOfDayRfc3339),
      until = range?.end?.plusDays(1)?.let(::startOfDayRfc3339),
      cursor = cursor,
    ).onSuccess { page ->
      val today = LocalDate.now(DisplayZone)
      val incoming = page.sessions.map { it.toChargeRecord(today) }
      nextCursor = page.nextCursor
      loadedAtMs = System.currentTimeMillis()
      _state.update {
        it.copy(
          rows = if (append) it.rows + incoming else incoming,
          loading = false,
          loadingMore = false,
          errorCode = null,
          hasMore = page.nextCursor != null,
        )
      }
      // Station names resolve per unique connector in the background.
      resolveSites(incoming)
    }.onFailure { error ->
      _state.update {
        // A failed page append leaves the rows, the cursor and the error alone, so loadMore can
        // simply retry the same page.
        it.copy(
          loading = false,
          loadingMore = false,
          errorCode = if (append) null else (error as? ChargingError)?.code ?: "client.unknown",
        )
      }
    }
  }

  /**
   * One lookup per distinct connector. Each result patches every matching row and the open detail.
   */
  private fun resolveSites(rows: List<ChargeRecord>) {
    rows
      .map { it.connectorId }
      .filter { it.isNotBlank() }
      .distinct()
      .forEach { connectorId ->
        viewModelScope.launch {
          stations.connectorSite(connectorId).onSuccess { site ->
            _state.update { state ->
              state.copy(rows = state.rows.map { row ->
                if (row.connectorId == connectorId) row.withSite(site) else row
              })
            }
            _detail.update { detail ->
              if (detail?.record?.connectorId == connectorId)
                detail.copy(record = detail.record.withSite(site))
              else detail
            }
          }
        }
      }
  }

  /**
   * Results for a session that is no longer open are dropped, so a late reply can't land in
   * another session's panel.
   */
  private fun updateDetail(sessionId: String, transform: (SessionDetail) -> SessionDetail) {
    _detail.update { detail ->
      if (detail?.record?.id == sessionId) transform(detail) else detail
    }
  }

  private companion object {
    const val STALE_AFTER_MS = 60_000L
    /** RFC3339 formatter for the range params. */
    val RFC3339: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
  }
}
