package com.dalsanex.ev_charger.ui.map

/** Wall-clock source for [ChargingViewModel]. */
internal object CurrentTimeMillis : Function0<Long> by System::currentTimeMillis
