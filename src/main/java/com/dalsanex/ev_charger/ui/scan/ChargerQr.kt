package com.dalsanex.ev_charger.ui.scan

import java.util.Locale

/**
 * Decodes the payload printed on a charger's QR code into a [ScannedCharger].
 * Accepts a URL carrying the ids as query parameters or path segments, or bare UUIDs.
 */
object ChargerQr {

    private val UUID_RE = Regex(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
        RegexOption.IGNORE_CASE,
    )

    // Accepted query-parameter aliases (canonical first).
    private val CONNECTOR_KEYS = listOf("connector_id", "connectorid", "connector", "")
    private val STATION_KEYS = listOf("station_id", "stationid", "station", "")

    // Accepted path-segment keywords that introduce an id.
    private val CONNECTOR_SEGMENTS = setOf("", "connector", "connectors")
    private val STATION_SEGMENTS = setOf("", "station", "stations")

    /**
     * Decode [raw], or return null if it carries no usable charger id.
     */
    fun parse(raw: String?): ScannedCharger? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null

        // 1. URL form.
        fromUri(text)?.let { return it }

        // 2. Raw UUID form: a lone connector id, or a station id followed by a connector id.
        val tokens = text.split(',', ';', ' ', '\n', '\t').map { it.trim() }.filter { it.isNotEmpty() }
        if (tokens.size == 1 && tokens[0].isUuid()) {
            return ScannedCharger(connectorId = tokens[0].lower())
        }
        // Exactly two ids in "station, connector" order.
        if (tokens.size == 2 && tokens[0].isUuid() && tokens[1].isUuid()) {
            return ScannedCharger(connectorId = tokens[1].lower(), stationId = tokens[0].lower())
        }

        return null
    }

    private fun fromUri(text: String): ScannedCharger? {
        if ("://" !in text) return null

        val afterScheme = text.substringAfter("://")
        val query = afterScheme.substringAfter('?', "").substringBefore('#')
        val pathAndMore = afterScheme.substringBefore('?').substringBefore('#')
        // Drop the authority (host[:port]); keep only the path segments.
        val path = pathAndMore.substringAfter('/', "")

        val params: Map<String, String> = query.split('&')
            .mapNotNull { kv ->
                if ('=' !in kv) null
                else kv.substringBefore('=').lower() to kv.substringAfter('=').trim()
            }.toMap()

        val segments = path.split('/').map { it.trim() }.filter { it.isNotEmpty() }

        val connector = firstUuidOf(params, CONNECTOR_KEYS) ?: uuidAfter(segments, CONNECTOR_SEGMENTS)
        val station = firstUuidOf(params, STATION_KEYS) ?: uuidAfter(segments, STATION_SEGMENTS)

        // If no tagged connector, accept a path made of a single UUID segment as the
        // connector (e.g. https://host/<connector>).
        val singleUuidSegment = segments.singleOrNull()?.takeIf { it.isUuid() }?.lower()
        val connectorId = connector ?: singleUuidSegment
        if (connectorId == null) {
            // No connector id: a station-only QR is rejected.
            return null
        }
        // A station id equal to the connector is dropped.
        val stationId = station?.takeIf { it != connectorId }

        return ScannedCharger(connectorId, stationId)
    }

    private fun firstUuidOf(params: Map<String, String>, keys: List<String>): String? =
        keys.firstNotNullOfOrNull { key ->
            params[key]?.takeIf { it.isUuid() }?.lower()
        }

    private fun uuidAfter(segments: List<String>, keywords: Set<String>): String? {
        segments.forEachIndexed { idx, segment ->
            if (segment.lower() in keywords) {
                val next = segments.getOrNull(idx + 1)
                if (next != null && next.isUuid()) return next.lower()
            }
        }
        return null
    }

    private fun String.isUuid(): Boolean = UUID_RE.matches(this)

    private fun String.lower(): String = lowercase(Locale.US)
}
