/*
 * Builds a fixed in-memory list of four sample charging stations around Tbilisi, each with its
 * connectors. The station helper derives every station's availability counts and connector types
 * from the connectors passed to it, so those figures always match the list. Every occupied Tesla
 * connector comes from teslaOccupied, which varies only the id and session timing.
 */
package com.dalsanex.ev_charger.ui.map

import com.google.android.gms.maps.model.LatLng

object MockStations {
    // Sample stations around Tbilisi.
    val ALL: List<Station> = listOf(
        station(
            "vake", "ChargeHub - ვაკე", "ჭავჭავაძის გამზ. 37", 1.2,
            LatLng(41.7098, 44.7642),
            connectors = listOf(
                Connector("vake-t2", "Type 2", "22 kW", ChargeSpeed.FAST, ConnectorStatus.AVAILABLE, tariff = ConnectorTariff(25, 0, "GEL")),
                teslaOccupied("vake-t1", startedMinAgo = 20, endsInMin = 40),
                teslaOccupied("vake-t2b", startedMinAgo = 50, endsInMin = 5),
                teslaOccupied("vake-t3", startedMinAgo = 20, endsInMin = 28),
            ),
        ),
        station(
            "union", "ChargeHub - საბურთალო", "ყაზბეგის გამზ. 12", 2.1,
            LatLng(41.7155, 44.7585),
            connectors = listOf(
                Connector("u1", "Type 2", "22 kW", ChargeSpeed.FAST, ConnectorStatus.AVAILABLE, tariff = ConnectorTariff(25, 0, "GEL")),
                Connector("u2", "CCS", "60 kW", ChargeSpeed.FAST, ConnectorStatus.AVAILABLE, tariff = ConnectorTariff(45, 0, "GEL")),
                teslaOccupied("u3", startedMinAgo = 10, endsInMin = 35),
                teslaOccupied("u4", startedMinAgo = 5, endsInMin = 50),
            ),
        ),
        station(
            "street", "ChargeHub - მთაწმინდა", "გომის ქ. 4", 3.4,
            LatLng(41.7028, 44.7710),
            connectors = listOf(
                Connector("s1", "CCS", "120 kW", ChargeSpeed.FAST, ConnectorStatus.AVAILABLE, tariff = ConnectorTariff(52, 0, "GEL")),
                teslaOccupied("s2", startedMinAgo = 15, endsInMin = 25),
                teslaOccupied("s3", startedMinAgo = 8, endsInMin = 42),
            ),
        ),
        station(
            "offline", "ChargeHub - ისანი", "ქეთევან წამებულის გამზ. 50", 6.3,
            LatLng(41.7062, 44.7560),
            offline = true,
            connectors = listOf(
                Connector("o1", "Type 2", "22 kW", ChargeSpeed.FAST, ConnectorStatus.OCCUPIED, tariff = ConnectorTariff(25, 0, "GEL")),
                Connector("o2", "CCS", "60 kW", ChargeSpeed.FAST, ConnectorStatus.OCCUPIED, tariff = ConnectorTariff(45, 0, "GEL")),
            ),
        ),
    )

    /**
     * Builds an occupied, slow Tesla connector with a shared tariff. startedMinAgo and endsInMin
     * pass through unchanged, so the samples show different progress, such as 50 minutes in with 5
     * left.
     */
    private fun teslaOccupied(id: String, startedMinAgo: Int, endsInMin: Int) = Connector(
        id = id,
        type = "Tesla",
        powerLabel = "20 kW - 50 kW",
        speed = ChargeSpeed.SLOW,
        status = ConnectorStatus.OCCUPIED,
        startedMinAgo = startedMinAgo,
        endsInMin = endsInMin,
        tariff = ConnectorTariff(38, 0, "GEL"),
    )

    /**
     * Takes only the identity, location and connectors, and computes the summary fields of Station
     * from the connectors. offline defaults to false, and only one sample sets it.
     */
    private fun station(
        id: String,
        name: String,
        address: String,
        distanceKm: Double,
        position: LatLng,
        offline: Boolean = false,
        connectors: List<Connector>,
    ): Station {
        // Counts only AVAILABLE connectors against the full list. The vake sample has one
        // available Type 2 and three occupied Tesla connectors, giving available 1 and total 4, so
        // its pin label is "1/4".
        val available = connectors.count { it.status == ConnectorStatus.AVAILABLE }
        val total = connectors.size
        // maxKw is fixed at 120 for every sample. types keeps first-seen order after distinct, so
        // vake yields "Type 2" then "Tesla".
        return Station(
            id = id,
            name = name,
            position = position,
            available = available,
            total = total,
            maxKw = 120,
            types = connectors.map { it.type }.distinct(),
            offline = offline,
            address = address,
            distanceKm = distanceKm,
            connectors = connectors,
        )
    }
}
