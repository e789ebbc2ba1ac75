package com.dalsanex.ev_charger.stubs.gateway

import com.dalsanex.ev_charger.network.dto.MoneyDto
import com.dalsanex.ev_charger.network.dto.PaymentMethodDto
import com.dalsanex.ev_charger.network.dto.ReceiptDto
import com.dalsanex.ev_charger.network.dto.SessionCardPaymentDto
import com.dalsanex.ev_charger.network.dto.SessionCompletedDto
import com.dalsanex.ev_charger.network.dto.SessionDto
import com.dalsanex.ev_charger.network.dto.SessionEndedDto
import com.dalsanex.ev_charger.network.dto.SessionSampleDto
import com.dalsanex.ev_charger.network.dto.SessionStartedDto
import java.time.Instant
import kotlin.math.min
import kotlin.random.Random
import kotlin.math.roundToLong

/*
 * The gateway stand-in's accounts, cards and charging sessions, held in memory.
 */

/** RFC 3339 text of an epoch-millis instant. */
internal fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/** A user account with its profile, cards and registered devices. */
internal class Account(val id: String, var email: String, var phone: String, val password: String? = null) {
    var firstName = ""
    var lastName = ""
    var locale: String? = null
    val cards = mutableListOf<Card>()
    /** Push token → platform. */
    val devices = LinkedHashMap<String, String>()
    val emailVerified get() = email.isNotBlank()
    val defaultCard get() = cards.firstOrNull { it.isDefault }
}

/** A card enrolled for automatic session payments. */
internal class Card(
    val id: String,
    val maskedPan: String,
    val brand: String,
    var isDefault: Boolean,
    val createdAt: Long,
) {
    fun toDto() = PaymentMethodDto(id, maskedPan, brand, isDefault, true, iso(createdAt))
}

/** A card enrollment waiting for the bank page: `pending`, then `ready` or `failed`. */
internal class Enrollment(val id: String, val userId: String) {
    var state = "pending"
    var failureCode: String? = null
}

/** A connector held for a user until [expiresAt]. */
internal class Hold(
    val id: String,
    val userId: String,
    val connectorId: String,
    val createdAt: Long,
    val expiresAt: Long,
)

/**
 * One charging session: `starting` → `active` → `stopping` → `ended` → `settled`, or `failed`
 * when stopped before it started. Each step takes a fixed time; energy grows at the connector's
 * power for every active second times the [speed] the session started with, cost from the tariff,
 * and both stop at the stop request. A session whose cost reaches its card hold stops with
 * `funding_limit`.
 */
internal class ChargeSession(
    val id: String,
    val txId: String,
    val userId: String,
    val connector: SeedConnector,
    val card: Card,
    val holdMinor: Long,
    val createdAt: Long,
    private val speed: Double,
) {
    var state = "starting"
    var startedAt: Long? = null
    var stopAt: Long? = null
    var endedAt: Long? = null
    var stopReason: String? = null
    var errorCode: String? = null
    var settledAt: Long? = null
    private var rsGeId = ""

    /** True while the session occupies its connector. */
    val live get() = state in setOf("starting", "active", "stopping")

    /** Moves the session through the steps whose time has come, each [step] ms long. */
    fun advance(now: Long, step: Long) {
        if (state == "starting" && now >= createdAt + step) {
            state = "active"
            startedAt = createdAt + step
        }
        if (state == "active" && rawCost(now) >= holdMinor) {
            val c = connector
            val perMs = speed * (c.kw * c.perKwhMinor / 3_600_000.0 + c.perMinMinor / 60_000.0)
            stop(min(now, startedAt!! + (holdMinor / perMs).toLong()), "funding_limit")
        }
        val stop = stopAt ?: return
        if (state == "stopping" && now >= stop + step) {
            state = "ended"
            endedAt = stop + step
        }
        if (state == "ended" && now >= stop + 2 * step) {
            state = "settled"
            settledAt = stop + 2 * step
            rsGeId = Random.nextLong(100_000_000_000, 999_999_999_999).toString()
        }
    }

    /** A stop request: an active session starts stopping, a starting one fails. */
    fun stop(now: Long, reason: String) {
        if (state == "starting") {
            state = "failed"
            errorCode = "charging.stopped_before_start"
            endedAt = now
            stopReason = reason
        } else if (state == "active") {
            state = "stopping"
            stopAt = now
            stopReason = reason
        }
    }

    /** Charging time in (speed-scaled) milliseconds up to [now] or the stop request. */
    private fun chargedMillis(now: Long): Double {
        val from = startedAt ?: return 0.0
        return (min(now, stopAt ?: now) - from).coerceAtLeast(0) * speed
    }

    fun energyKwh(now: Long) = (connector.kw * chargedMillis(now) / 3_600_000.0 * 1000).roundToLong() / 1000.0
    private fun energyMinor(now: Long) = (energyKwh(now) * connector.perKwhMinor).roundToLong()
    private fun timeMinor(now: Long) = (chargedMillis(now) / 60_000.0 * connector.perMinMinor).roundToLong()
    private fun rawCost(now: Long) = energyMinor(now) + timeMinor(now)

    /** Cost so far, VAT included, never above the card hold. */
    fun costMinor(now: Long) = min(rawCost(now), holdMinor)

    /** What remains of the card hold while charging; the whole hold, as taken from the card, once over. */
    private fun fundedMinor(now: Long) = if (live) holdMinor - costMinor(now) else holdMinor

    /** Battery level, from 20 % at the start of a 60 kWh battery. */
    private fun soc(now: Long) =
        if (startedAt == null) 0.0 else (min(100.0, 20 + energyKwh(now) / 60 * 100) * 10).roundToLong() / 10.0
    private fun power() = if (state == "active") connector.kw.toDouble() else 0.0

    fun toDto(now: Long) = SessionDto(
        correlationId = id, txId = txId, userId = userId, connectorId = connector.id, state = state,
        startedAt = startedAt?.let(::iso), endedAt = endedAt?.let(::iso), energyKwh = energyKwh(now),
        powerKw = power(), socPercent = soc(now), currentCost = MoneyDto(costMinor(now)),
        tariffPlanId = connector.planId, funded = MoneyDto(fundedMinor(now)), errorCode = errorCode,
        stopReason = stopReason,
    )

    fun started() = SessionStartedDto(txId, connector.id, startedAt?.let(::iso), connector.planId)
    fun sample(now: Long) =
        SessionSampleDto(energyKwh(now), power(), soc(now), MoneyDto(costMinor(now)), fundedMinor(now), "GEL")
    fun ended(now: Long) = SessionEndedDto(endedAt?.let(::iso), stopReason, energyKwh(now))
    fun completed(now: Long) = SessionCompletedDto(
        txId, endedAt?.let(::iso), energyKwh(now), MoneyDto(costMinor(now)),
        MoneyDto(holdMinor - costMinor(now)), MoneyDto(0), stopReason,
    )

    /**
     * The receipt once settled: total and VAT share from energy, time and tariff; the charge for
     * the session (its per-minute part included) is the whole total, with no idle fee.
     */
    fun receipt(now: Long): ReceiptDto? {
        if (state != "settled") return null
        val total = costMinor(now)
        return ReceiptDto(
            sessionId = id, rsGeId = rsGeId, total = MoneyDto(total),
            energyCharge = MoneyDto(total), idleFee = MoneyDto(0),
            vat = MoneyDto(total * VAT_BP / (10_000 + VAT_BP)), energyKwh = energyKwh(now),
            issuedAt = settledAt?.let(::iso),
        )
    }

    /** The card payment: the hold taken at start, split into kept and refunded once settled. */
    fun payment(now: Long): SessionCardPaymentDto {
        val kept = if (state == "settled") costMinor(now) else 0
        val refunded = if (state == "settled" || state == "failed") holdMinor - kept else 0
        return SessionCardPaymentDto(
            orderId = "order-$txId", sequence = 1, amountMinor = holdMinor, refundedMinor = refunded, keptMinor = kept,
            transactionId = "trx-$txId", maskedPan = card.maskedPan, cardBrand = card.brand,
            createdAt = iso(createdAt), paidAt = iso(createdAt),
        )
    }
}
