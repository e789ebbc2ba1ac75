/*
 * Holds one charging session for the history screen, and can take station details from a connector
 * site.
 */
package com.dalsanex.ev_charger.ui.history

import com.dalsanex.ev_charger.data.repository.ConnectorSite
import com.dalsanex.ev_charger.network.dto.MoneyDto
import java.time.LocalDate

/**
 * Station fields default to empty and money fields to null, so a record can be built without site
 * or refund data.
 */
data class ChargeRecord(
    val id: String,
    val connectorId: String,
    val outcome: SessionOutcome,
    val date: LocalDate,
    val timeLabel: String,
    val isToday: Boolean,
    val amount: Double,
    val currency: String,
    val energyKwh: Double,
    val socPercent: Int,
    val durationLabel: String,
    val stationName: String = "",
    val connectorType: String = "",
    val powerLabel: String = "",
    val funded: MoneyDto? = null,
    val refundPending: MoneyDto? = null,
    val refundRejected: MoneyDto? = null,
    val stopReason: String? = null
) {
    /**
     * Returns a new record with only the three station fields taken from the site; this record is
     * unchanged.
     */
    fun withSite(site: ConnectorSite): ChargeRecord = copy(
        stationName = site.stationName,
        connectorType = site.connectorType,
        powerLabel = site.powerLabel
    )
}
