package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.R

/**
 * Каталог стабильных `error.code` → ресурс UI-copy.
 *
 * КАТАЛОГИЗИРОВАННЫЙ код всегда даёт конкретное сообщение; backend-присланный
 * текст не отображается. НЕИЗВЕСТНЫЙ код уходит в generic-template по суффиксу
 * (`.unavailable` / `.rate_limited`), а полностью нераспознанный (или пустой) —
 * в универсальное `err_unexpected`.
 *
 * Сверка регистрозависимая, по raw "domain.reason".
 */
object MoneyErrorCopy {

    /** code → ресурс текста. */
    private val mapped: Map<String, Int> = mapOf(
        // billing
        "billing.no_payment_method" to R.string.err_billing_no_payment_method,
        "billing.low_balance" to R.string.err_billing_low_balance,
        "billing.funds_denied" to R.string.err_billing_funds_denied,
        "billing.insufficient_funds" to R.string.err_billing_funds_denied,
        "billing.wallet_in_debt" to R.string.err_billing_wallet_in_debt,
        "billing.card_declined" to R.string.err_billing_card_declined,
        "billing.card_enrollment_required" to R.string.err_billing_card_enrollment_required,
        "billing.card_path_disabled" to R.string.err_billing_card_path_disabled,
        "billing.gateway_unavailable" to R.string.err_billing_gateway_unavailable,
        "billing.card_on_file_unavailable" to R.string.err_billing_card_on_file_unavailable,
        "billing.card_hold_unavailable" to R.string.err_billing_card_hold_unavailable,
        "billing.amount_over_test_cap" to R.string.err_billing_amount_over_test_cap,
        "billing.topup_limit_reached" to R.string.err_billing_topup_limit_reached,
        "billing.topup_not_applicable" to R.string.err_billing_topup_not_applicable,

        // charging
        "charging.connector_busy" to R.string.err_charging_connector_busy,
        "charging.connector_unresolvable" to R.string.err_charging_connector_unresolvable,
        "charging.funds_timeout" to R.string.err_charging_funds_timeout,
        "charging.stopped_before_start" to R.string.err_charging_stopped_before_start,

        // старт зарядки / станция
        "charging.start_timeout" to R.string.err_charging_start_timeout,
        "charger.remote_start_timeout" to R.string.err_charger_remote_start_timeout,
        "charger.remote_start_rejected" to R.string.err_charger_remote_start_rejected,
        "charger.start_transaction_timeout" to R.string.err_charger_start_transaction_timeout,

        // gateway
        "gateway.request_in_progress" to R.string.err_gateway_request_in_progress,
        "gateway.idempotency_key_required" to R.string.err_gateway_idempotency_key_required,
        "gateway.invalid_request" to R.string.err_gateway_invalid_request,
        "gateway.unauthenticated" to R.string.err_gateway_unauthenticated,

        // Резервации
        "reservations.not_confirmed" to R.string.err_reservations_not_confirmed,
        "reservations.cancel_not_confirmed" to R.string.err_reservations_cancel_not_confirmed,

        // Сетевой сбой на стороне клиента
        "client.network_unavailable" to R.string.err_network,
    )

    /**
     * Ресурс сообщения для code. Fail-closed: при пустом или неизвестном code
     * показываем нейтральную ошибку вместо backend-присланного текста.
     */
    fun forCode(code: String?): Int {
        // Null, empty and whitespace-only codes are treated alike and never reach the map.
        if (code.isNullOrBlank()) return R.string.err_unexpected
        // The exact catalogue lookup runs before the suffix rules, so a catalogued code always
        // keeps its specific copy. Matching is case-sensitive, so "Billing.low_balance" misses and
        // falls through to the suffix checks.
        mapped[code]?.let { return it }
        return when {
            // The suffix must include the dot. An uncatalogued "maps.unavailable" maps to
            // err_service_unavailable, but "maps.x_unavailable" ends in "_unavailable" and lands
            // on err_unexpected.
            code.endsWith(".unavailable") -> R.string.err_service_unavailable
            // "client.unknown" (ProfileError.Unknown) is not catalogued and matches no suffix, so
            // it reaches the final branch and gets err_unexpected.
            code.endsWith(".rate_limited") -> R.string.err_rate_limited
            else -> R.string.err_unexpected
        }
    }

    /** Read-only множество покрытых code. */
    val mappedCodes: Set<String> get() = mapped.keys

}
