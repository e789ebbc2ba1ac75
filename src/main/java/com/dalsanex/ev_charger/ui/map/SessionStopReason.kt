/*
 * Maps stop-reason strings received from the wire to enum constants and chooses the explanation
 * string resource shown for each one.
 */
package com.dalsanex.ev_charger.ui.map

import com.dalsanex.ev_charger.R

enum class SessionStopReason(val wire: String) {
    RIDER("rider"),
    CHARGER("charger"),
    ADMIN("admin"),
    SYSTEM("system"),
    FUNDING_LIMIT("funding_limit"),
    TOPUP_DECLINED("topup_declined");

    /**
     * RIDER has no explanation resource and returns null, so callers must handle a missing string.
     */
    fun getExplanationRes(): Int? = when (this) {
        RIDER -> null
        CHARGER -> R.string.charging_reason_charger
        ADMIN -> R.string.charging_reason_admin
        SYSTEM -> R.string.charging_reason_system
        FUNDING_LIMIT -> R.string.charging_reason_funding_limit
        TOPUP_DECLINED -> R.string.charging_reason_topup_declined
    }

    companion object {
        // Accepts the raw wire value as well as the "stop_reason_"-prefixed form, case-insensitively.
        fun parse(wire: String?): SessionStopReason? {
            // For example, "STOP_REASON_FUNDING_LIMIT" becomes "funding_limit" and matches
            // FUNDING_LIMIT. Null, blank, bare "stop_reason_" and unmatched input all return null.
            val normalized = wire?.lowercase()?.removePrefix("stop_reason_")?.takeIf { it.isNotBlank() } ?: return null
            return entries.find { it.wire == normalized }
        }
    }
}
