package com.dalsanex.ev_charger.network

import com.dalsanex.ev_charger.network.dto.ErrorEnvelopeDto
import kotlinx.serialization.json.Json
import retrofit2.Response

/**
 * Error envelope decoding and the AuthError boundary helpers.
 */

private val errJson = Json { ignoreUnknownKeys = true }

/** Decodes the error envelope's `error.code`, falling back to {@code fallback}. */
internal fun decodeErrorCode(raw: String?, fallback: String): String {
    // A null or blank error body skips JSON decoding and yields the fallback.
    if (raw.isNullOrBlank()) return fallback
    // Malformed or non-envelope bodies return the fallback instead of throwing.
    return try {
        errJson.decodeFromString<ErrorEnvelopeDto>(raw).error.code
    } catch (_: Throwable) {
        fallback
    }
}

/** Maps a Retrofit {@link Response} into a {@link Result}; an empty success body becomes {@link Unit}. */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any> Response<T>.toResult(): Result<T> {
    // A null body becomes Unit through an unchecked cast, which only fits endpoints typed
    // Response<Unit>.
    if (isSuccessful) return Result.success(body() ?: Unit as T)
    val code = decodeErrorCode(errorBody()?.string(), "identity.internal")
    return Result.failure(AuthError.Backend(code))
}
