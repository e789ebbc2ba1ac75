package com.dalsanex.ev_charger.ui.map

/**
 * Phase machine for the active charging card.
 */
enum class ChargingPhase { STARTING, ACTIVE, STOPPING, ENDED, COMPLETED, FAILED }
