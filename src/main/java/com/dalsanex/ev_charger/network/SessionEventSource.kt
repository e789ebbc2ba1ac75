package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.network.dto.EVT_SESSION_COMPLETED
import com.dalsanex.ev_charger.network.dto.EVT_SESSION_ENDED
import com.dalsanex.ev_charger.network.dto.EVT_SESSION_FAILED
import com.dalsanex.ev_charger.network.dto.EVT_SESSION_SAMPLE
import com.dalsanex.ev_charger.network.dto.EVT_SESSION_STARTED
import com.dalsanex.ev_charger.network.dto.SessionCompletedDto
import com.dalsanex.ev_charger.network.dto.SessionEndedDto
import com.dalsanex.ev_charger.network.dto.SessionFailedDto
import com.dalsanex.ev_charger.network.dto.SessionSampleDto
import com.dalsanex.ev_charger.network.dto.SessionStartedDto
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * Streams live charging-session lifecycle events for a correlation id over SSE
 * (`GET /v1/stream?topics=sessions.{correlationId}`).
 *
 * Payloads are snake_case JSON, DTO-decoded ([SessionStartedDto] …) with the
 * injected [Json].
 */
class SessionEventSource(
    private val client: OkHttpClient,
    private val json: Json,
    private val baseUrl: String,
) {
    /**
     * Cold, reusable source: each collection opens a NEW SSE connection.
     * [awaitClose] cancels the EventSource, and a close or transport failure
     * closes the channel (emitting [SessionEvent.StreamError] first), so neither
     * is ever silent.
     */
    fun stream(correlationId: String): Flow<SessionEvent> = callbackFlow {
        val url = "${baseUrl.trimEnd('/')}/v1/stream?topics=sessions.$correlationId"
        val request = Request.Builder().url(url).build()
        val listener = object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                // trySend is used because listener callbacks are not suspending; once the channel
                // is closed the send is simply dropped.
                trySend(SessionEvent.Open)
            }
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Unknown event types and undecodable frames yield null and are skipped; the
                // stream stays open.
                parse(type, data)?.let { trySend(it) }
            }
            override fun onClosed(eventSource: EventSource) {
                // Server closed the stream: surface it as a terminal error.
                trySend(SessionEvent.StreamError(null))
                // close() ends the flow normally after StreamError is delivered, which lets
                // awaitClose run and cancel the source.
                close()
            }
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                trySend(SessionEvent.StreamError(t))
                // The failure is delivered as an event rather than thrown, so collectors see an
                // ordinary completion after it.
                close()
            }
        }
        // The connection starts here, so each collection opens its own SSE connection.
        val source = EventSources.createFactory(client).newEventSource(request, listener)
        // This keeps the producer suspended until the collector cancels or a listener calls
        // close(); it cancels the source on both paths.
        awaitClose { source.cancel() }
    }

    private fun parse(eventType: String?, data: String): SessionEvent? {
        // Any decode failure yields `null`, so a malformed frame is ignored
        // instead of surfacing as an exception.
        return runCatching {
            // A null event type falls to the else branch and yields null.
            when (eventType) {
                EVT_SESSION_STARTED -> {
                    val p = json.decodeFromString<SessionStartedDto>(data)
                    SessionEvent.Started(p.txId, p.startedAt)
                }
                EVT_SESSION_SAMPLE -> {
                    val p = json.decodeFromString<SessionSampleDto>(data)
                    // When currentCost is absent, the cost is null and the currency falls back to
                    // "GEL".
                    SessionEvent.Sample(
                        energyKwh = p.energyKwh,
                        powerKw = p.powerKw,
                        socPercent = p.socPercent,
                        // No SoC reading when the vehicle omits it (socPercent 0.0).
                        socKnown = p.socPercent > 0.0,
                        costMinor = p.currentCost?.amountMinor,
                        currency = p.currentCost?.currency ?: "GEL",
                        fundedMinor = p.fundedMinor, fundedCurrency = p.fundedCurrency,
                    )
                }
                EVT_SESSION_COMPLETED -> {
                    val p = json.decodeFromString<SessionCompletedDto>(data)
                    // The arguments are positional, so their order must match the Completed
                    // constructor. The refund currency has no fallback and stays null when
                    // refundAmount is absent.
                    SessionEvent.Completed(
                        p.endedAt,
                        p.totalEnergyKwh,
                        p.totalCost?.amountMinor,
                        p.idleFee?.amountMinor,
                        p.totalCost?.currency ?: "GEL",
                        p.stopReason,
                        p.refundAmount?.amountMinor, p.refundAmount?.currency,
                    )
                }
                EVT_SESSION_ENDED -> {
                    val p = json.decodeFromString<SessionEndedDto>(data)
                    SessionEvent.Ended(p.endedAt, p.stopReason, p.totalEnergyKwh)
                }
                EVT_SESSION_FAILED -> {
                    val p = json.decodeFromString<SessionFailedDto>(data)
                    SessionEvent.Failed(p.reason, p.errorCode)
                }
                else -> null
            }
        }.getOrNull()
    }
}
