package com.dalsanex.ev_charger.map

import com.dalsanex.ev_charger.ui.scan.ChargerQr
import com.dalsanex.ev_charger.ui.scan.ScannedCharger
import org.junit.Assert.assertEquals
import org.junit.Test
import com.dalsanex.ev_charger.support.*

/** The charger QR forms the scanner accepts, and the ones it rejects. */
class ChargerQrTest {
    private val s = "7e1a9c00-0000-4000-8000-000000000002"
    private val c = "7e1a9c00-0000-4000-8000-000000000202"

    @Test
    fun parsesChargerCodesAndRejectsOthers() {
        val both = ScannedCharger(c, s)
        val lone = ScannedCharger(c)
        mapOf(
            // Query parameters, any alias and case; ids come back in lower case.
            "https://ev.example/start?station_id=$s&connector_id=${c.uppercase()}" to both,
            "https://ev.example/start?StationId=$s&connector=$c#x" to both,
            // Path segments, or a lone UUID as the path.
            "https://ev.example/stations/$s/connectors/$c" to both,
            "https://ev.example/$c" to lone,
            // A station equal to the connector is dropped.
            "https://ev.example/?connector_id=$c&station_id=$c" to lone,
            // Bare UUID, and the "station, connector" pair with any separator.
            "  ${c.uppercase()}\n" to lone,
            "$s, $c" to both,
            "$s;$c" to both,
            "$s\t$c" to both,
            // Station-only codes and anything else are not chargers.
            "https://ev.example/stations/$s" to null,
            "https://ev.example/start?station_id=$s" to null,
            "https://ev.example/start?connector_id=not-a-uuid" to null,
            "$s, $c, $c" to null,
            "$s, charger" to null,
            "${c}0" to null,
            "hello" to null,
            "   " to null,
            null to null,
        ).forEach { (raw, expected) -> assertEquals(raw, expected, ChargerQr.parse(raw)) }
    }
}
