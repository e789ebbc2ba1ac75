/*
 * Billing error-code sets; ChargingError treats any code in MONEY_BLOCKED_CODES as money-blocked
 * and not retryable.
 */
package com.dalsanex.ev_charger.network

val CARD_FIX_CODES = setOf(
    "billing.no_payment_method",
    "billing.low_balance",
    "billing.card_enrollment_required",
    "billing.card_declined",
    "billing.funds_denied",
    "billing.insufficient_funds",
    "billing.card_hold_unavailable",
)

/**
 * The card-fix codes plus wallet debt.
 */
val MONEY_BLOCKED_CODES = CARD_FIX_CODES + "billing.wallet_in_debt"
