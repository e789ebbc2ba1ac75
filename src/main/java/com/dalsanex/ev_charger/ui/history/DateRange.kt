/*
 * Pairs a start and an end date.
 */
package com.dalsanex.ev_charger.ui.history

import java.time.LocalDate

data class DateRange(val start: LocalDate, val end: LocalDate)
