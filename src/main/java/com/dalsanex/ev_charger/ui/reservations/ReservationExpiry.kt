package com.dalsanex.ev_charger.ui.reservations

import com.dalsanex.ev_charger.network.dto.ReservationDto
import java.time.Instant
import java.time.OffsetDateTime

/** Epoch millis of a reservation's `expiresAt` ISO-8601 string (or null if unparseable). */
fun expiresAtMs(reservation: ReservationDto): Long? = runCatching { Instant.parse(reservation.expiresAt).toEpochMilli() }
    .getOrElse { runCatching { OffsetDateTime.parse(reservation.expiresAt).toInstant().toEpochMilli() }.getOrNull() }
