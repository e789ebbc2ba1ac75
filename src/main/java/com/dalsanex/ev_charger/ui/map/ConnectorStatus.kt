package com.dalsanex.ev_charger.ui.map

/** Availability of one connector. */
enum class ConnectorStatus {
    /**
     * A new constant is not startable unless isStartable also lists it.
     */
    AVAILABLE, OCCUPIED, OFFLINE, PREPARING;

    /** Whether a session can be started on this connector (AVAILABLE or PREPARING). */
    val isStartable: Boolean get() = this == AVAILABLE || this == PREPARING
}
