package com.dalsanex.ev_charger.ui.map

/**
 * Fast/slow charging speed state.
 */
enum class ChargeSpeed { FAST, SLOW }
