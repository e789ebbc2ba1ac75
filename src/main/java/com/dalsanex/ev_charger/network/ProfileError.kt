package com.dalsanex.ev_charger.network

/**
 * Typed failure модель профиля: каждая ошибка несёт stable `error.code` +
 * typed класс.
 *
 * `code` — тот же `error.code` ключ, что [MoneyErrorCopy] маппит в
 * copy; UI читает `when (error)`, а НЕ парсит message.
 */
sealed class ProfileError(val code: String) : Exception(code) {
    /** Ошибка от backend'а; несёт verbatim `error.code`. */
    data class Backend(val backendCode: String) : ProfileError(backendCode)

    /** Сетевой сбой. */
    object Network : ProfileError("client.network_unavailable")

    /** Неожиданный сбой. */
    object Unknown : ProfileError("client.unknown")

    /** Network/unknown — можно повторить. */
    val isRetryable: Boolean get() = this is Network || this is Unknown
}
