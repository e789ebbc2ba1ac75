/*
 * Saves one charging snapshot as flat key-value entries in private SharedPreferences and rebuilds
 * it on demand. start writes every field and resets the ended flag, setCorrelationId and markEnded
 * each patch a single key, and clear removes everything so load returns null. load treats a stored
 * station id and connector id as the sign that a snapshot exists; other fields fall back to empty
 * strings, 0 or false. Writes use apply, so they reach disk asynchronously but later reads in the
 * same process already see them.
 */
package com.dalsanex.ev_charger.data

import android.content.Context

/** Active-charging snapshot persisted in plain SharedPreferences. */
class ChargingStore(context: Context) {
    private val prefs = context.getSharedPreferences("ev_charging", Context.MODE_PRIVATE)

    data class Active(
        val stationId: String,
        val stationName: String,
        val address: String,
        val distanceKm: Double?,
        val connectorId: String,
        val connectorType: String,
        val connectorPowerLabel: String,
        val startedAt: Long,
        val ended: Boolean,
        val correlationId: String = "",
    )

    fun load(): Active? {
        // Returns null when no station id is stored, for example after clear or before the first
        // start.
        val station = prefs.getString(KEY_STATION, null) ?: return null
        val connector = prefs.getString(KEY_CONNECTOR, null) ?: return null
        // NaN is the marker start writes for a missing distance, so a NaN read or an absent key
        // maps back to null, while a stored 2.5f comes back as 2.5.
        val distance = prefs.getFloat(KEY_DISTANCE, Float.NaN).let { if (it.isNaN()) null else it.toDouble() }
        return Active(
            stationId = station,
            stationName = prefs.getString(KEY_STATION_NAME, "") ?: "",
            address = prefs.getString(KEY_ADDRESS, "") ?: "",
            distanceKm = distance,
            connectorId = connector,
            connectorType = prefs.getString(KEY_CONNECTOR_TYPE, "") ?: "",
            connectorPowerLabel = prefs.getString(KEY_POWER_LABEL, "") ?: "",
            startedAt = prefs.getLong(KEY_STARTED, 0L),
            ended = prefs.getBoolean(KEY_ENDED, false),
            correlationId = prefs.getString(KEY_CORRELATION, "") ?: "",
        )
    }

    /**
     * Overwrites every key in one editor and forces ended to false whatever the snapshot carries,
     * so a new start resets an ended session.
     */
    fun start(snapshot: Active) {
        prefs.edit()
            .putString(KEY_STATION, snapshot.stationId)
            .putString(KEY_STATION_NAME, snapshot.stationName)
            .putString(KEY_ADDRESS, snapshot.address)
            .putFloat(KEY_DISTANCE, snapshot.distanceKm?.toFloat() ?: Float.NaN)
            .putString(KEY_CONNECTOR, snapshot.connectorId)
            .putString(KEY_CONNECTOR_TYPE, snapshot.connectorType)
            .putString(KEY_POWER_LABEL, snapshot.connectorPowerLabel)
            .putLong(KEY_STARTED, snapshot.startedAt)
            .putBoolean(KEY_ENDED, false)
            .putString(KEY_CORRELATION, snapshot.correlationId)
            .apply()
    }

    fun setCorrelationId(correlationId: String) {
        prefs.edit().putString(KEY_CORRELATION, correlationId).apply()
    }

    /**
     * The snapshot stays loadable with ended true until clear runs.
     */
    fun markEnded() {
        prefs.edit().putBoolean(KEY_ENDED, true).apply()
    }

    /**
     * Empties the whole ev_charging file, not only these keys.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_STATION = "station_id"
        const val KEY_STATION_NAME = "station_name"
        const val KEY_ADDRESS = "address"
        const val KEY_DISTANCE = "distance_km"
        const val KEY_CONNECTOR = "connector_id"
        const val KEY_CONNECTOR_TYPE = "connector_type"
        const val KEY_POWER_LABEL = "power_label"
        const val KEY_STARTED = "started_at"
        const val KEY_ENDED = "ended"
        const val KEY_CORRELATION = "correlation_id"
    }
}
