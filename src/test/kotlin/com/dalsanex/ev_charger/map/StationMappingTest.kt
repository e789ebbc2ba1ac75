/*
 * Unit-checks the mapping from network DTOs to the map's Station and Connector models, and the
 * sheet's default connector pick, with no Android runtime. A detail with four unsorted sockets, in
 * mixed case and with padded or missing fields, is converted once, and each derived property is
 * checked against it. Edge cases follow: an all-offline station, an empty one, marker DTOs with
 * and without a summary, connector type labels, and defaultSelection over small lists.
 */
package com.dalsanex.ev_charger.map

import com.dalsanex.ev_charger.data.model.availabilityToStatus
import com.dalsanex.ev_charger.data.model.connectorTypeLabel
import com.dalsanex.ev_charger.data.model.toStation
import com.dalsanex.ev_charger.network.dto.ConnectorDto
import com.dalsanex.ev_charger.network.dto.ConnectorSummaryDto
import com.dalsanex.ev_charger.network.dto.CoordinateDto
import com.dalsanex.ev_charger.network.dto.StationDetailDto
import com.dalsanex.ev_charger.network.dto.StationMarkerDto
import com.dalsanex.ev_charger.ui.map.ChargeSpeed
import com.dalsanex.ev_charger.ui.map.Connector
import com.dalsanex.ev_charger.ui.map.ConnectorStatus
import com.dalsanex.ev_charger.ui.map.StationStatus
import com.dalsanex.ev_charger.ui.map.defaultSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.dalsanex.ev_charger.support.*

/** Wire stations and connectors to what the map and the sheet show, and the sheet's connector pick. */
class StationMappingTest {
    // One shared coordinate; no assertion depends on position.
    private val at = CoordinateDto(41.7, 44.8)

    private fun detail(vararg connectors: ConnectorDto) = StationDetailDto(id = "s", name = "S", location = at, connectors = connectors.toList())

    // kw and availability accept null, and position defaults to null, so the missing cases can be
    // exercised.
    private fun socket(id: String, ordinal: Int, type: String, kw: Int?, availability: String?, position: String? = null) =
        ConnectorDto(id = id, ordinal = ordinal, connectorType = type, maxKw = kw, availability = availability, connectorPosition = position)

    @Test
    fun mapsStationsAndPicksTheirConnector() {
        // Sockets are listed out of ordinal order, in mixed case and with padding, to prove
        // sorting, case folding and trimming.
        val station = detail(
            socket("b", 2, "TYPE2", 22, "charging", " B "),
            socket("a", 1, "ccs", 50, "Available", "A"),
            socket("c", 3, "CHADEMO", null, "PREPARING", "  "),
            socket("d", 4, "CCS2", 49, "offline"),
        ).toStation()
        // Connectors come back sorted by ordinal, not in wire order.
        assertEquals(listOf("a", "b", "c", "d"), station.connectors.map { it.id })
        assertEquals(listOf("CCS 2", "Type 2", "CHAdeMO", "CCS 2"), station.connectors.map { it.type })
        // A null maxKw yields an empty power label.
        assertEquals(listOf("50 kW", "22 kW", "", "49 kW"), station.connectors.map { it.powerLabel })
        // 50 kW maps to FAST while 49 kW maps to SLOW, so the fast threshold lies above 49 and at
        // most 50.
        assertEquals(listOf(ChargeSpeed.FAST, ChargeSpeed.SLOW, ChargeSpeed.SLOW, ChargeSpeed.SLOW), station.connectors.map { it.speed })
        // "Available" matches in any case; "charging" maps to OCCUPIED, "PREPARING" to PREPARING
        // and "offline" to OFFLINE.
        assertEquals(
            listOf(ConnectorStatus.AVAILABLE, ConnectorStatus.OCCUPIED, ConnectorStatus.PREPARING, ConnectorStatus.OFFLINE),
            station.connectors.map { it.status },
        )
        // " B " is trimmed to "B", while a blank or absent position becomes null.
        assertEquals(listOf("A", "B", null, null), station.connectors.map { it.position })
        // Types are the distinct labels in wire order, with b's Type 2 first, not in the sorted
        // connector order.
        assertEquals(listOf("Type 2", "CCS 2", "CHAdeMO"), station.types)
        // Only the AVAILABLE socket counts as free, giving 1 of 4 even though c is preparing.
        assertEquals(1 to 4, station.available to station.total)
        // The highest rating wins, 50 over 49 and 22, and the null one is ignored.
        assertEquals(50, station.maxKw)
        assertEquals(StationStatus.AVAILABLE, station.status)
        // The pin shows available/total: 1 free of 4 gives "1/4".
        assertEquals("1/4", station.pinLabel)
        // Missing availability is treated as occupied, not offline.
        assertEquals(ConnectorStatus.OCCUPIED, availabilityToStatus(null))

        // Offline only when every socket is; no sockets is busy, not offline.
        val dark = detail(socket("x", 1, "TYPE2", 22, "offline"), socket("y", 2, "TYPE2", 22, "OFFLINE")).toStation()
        assertTrue(dark.offline)
        assertEquals(StationStatus.OFFLINE, dark.status)
        val empty = detail().toStation()
        assertFalse(empty.offline)
        assertEquals(StationStatus.BUSY, empty.status)
        // With no sockets the maximum rating falls back to 0.
        assertEquals(0, empty.maxKw)

        // Markers: the offline flag outranks free sockets; no summary means 0/0.
        val marker = StationMarkerDto(
            id = "m", name = "M", serial = "TB-1", location = at, availability = "Offline",
            connectorSummary = ConnectorSummaryDto(total = 3, types = listOf("CCS 2"), maxKw = 150, availableCount = 2),
        ).toStation()
        // An availableCount of 2 would read as free, yet the marker's "Offline" availability
        // decides its status.
        assertEquals(StationStatus.OFFLINE, marker.status)
        assertEquals("2/3" to "TB-1", marker.pinLabel to marker.serial)
        // A marker's rating comes from its summary's maxKw.
        assertEquals(150, marker.maxKw)
        val bare = StationMarkerDto(id = "n", name = "N", location = at).toStation()
        assertEquals("0/0", bare.pinLabel)
        assertEquals(StationStatus.BUSY, bare.status)

        // Aliases in any case, with or without a slash, map to one label each; an unknown type
        // passes through unchanged.
        assertEquals(listOf("CCS 1", "GB/T", "GB/T", "NACS", "Type 1", "Mystery"), listOf("ccs1", "GBT", "gb/t", "nacs", "Type1", "Mystery").map(::connectorTypeLabel))

        // The sheet's pick: tapped, else scanned, else preparing, else available, else the first.
        fun c(id: String, status: ConnectorStatus) = Connector(id, "Type 2", "22 kW", ChargeSpeed.SLOW, status)
        val busy = c("busy", ConnectorStatus.OCCUPIED)
        val free = c("free", ConnectorStatus.AVAILABLE)
        val ready = c("ready", ConnectorStatus.PREPARING)
        val off = c("off", ConnectorStatus.OFFLINE)
        val all = listOf(busy, free, ready, off)
        // "off" is picked even though it is offline, because the first id outranks both the second
        // id and any status.
        assertEquals(off, all.defaultSelection("off", "busy"))
        // An id missing from the list ("gone") falls through to the second id.
        assertEquals(busy, all.defaultSelection("gone", "busy"))
        // With neither id matching, the preparing "ready" beats the available "free".
        assertEquals(ready, all.defaultSelection(null, "gone"))
        assertEquals(free, listOf(busy, free, off).defaultSelection(null, null))
        // With nothing preparing or available, the first element wins: "off" ahead of "busy".
        assertEquals(off, listOf(off, busy).defaultSelection(null, null))
        // An empty list gives null whatever ids are passed.
        assertNull(emptyList<Connector>().defaultSelection("off", "busy"))
    }
}
