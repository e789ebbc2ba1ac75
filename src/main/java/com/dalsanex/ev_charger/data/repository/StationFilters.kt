/*
 * Bundles optional station-search criteria; an empty set or null leaves that criterion unset.
 */
package com.dalsanex.ev_charger.data.repository

data class StationFilters(
    val connectorTypes: Set<String> = emptySet(),
    val minPowerKw: Int? = null,
    val availability: String? = null,
) {
    /**
     * True only when all three criteria are unset.
     */
    val isEmpty get() = connectorTypes.isEmpty() && minPowerKw == null && availability == null
}
