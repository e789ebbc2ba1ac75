/*
 * Reads and edits the profile through UserApi on the IO dispatcher and turns each Retrofit
 * response into a Result. Both public calls go through call, which gives the body on success,
 * ProfileError.Backend for HTTP errors, and Network or Unknown for thrown exceptions or a missing
 * body.
 */
package com.dalsanex.ev_charger.data.repository

import com.dalsanex.ev_charger.network.ProfileError
import com.dalsanex.ev_charger.network.UserApi
import com.dalsanex.ev_charger.network.decodeErrorCode
import com.dalsanex.ev_charger.network.dto.UpdateProfileRequestDto
import com.dalsanex.ev_charger.network.dto.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.io.IOException
import java.util.UUID

/**
 * Profile reads/writes. Mutations carry an `Idempotency-Key` (a client-
 * generated UUID by default).
 */
class UserRepository(private val api: UserApi) {

    /** Fetch the authenticated user's profile, or [ProfileError]. */
    suspend fun me(): Result<UserDto> = withContext(Dispatchers.IO) {
        call { api.me() }
    }

    /**
     * Edit the profile name. Returns the backend's `correlationId`.
     */
    suspend fun updateProfile(
        firstName: String?,
        lastName: String?,
        locale: String? = null,
        idempotencyKey: String = UUID.randomUUID().toString(),
    ): Result<String> = withContext(Dispatchers.IO) {
        // The default key is made anew on every call, so a retry must pass the earlier key
        // explicitly to reuse it.
        call { api.updateProfile(idempotencyKey, UpdateProfileRequestDto(firstName, lastName, locale)) }
            .map { it.correlationId }
    }

    /**
     * runCatching yields Result<Result<T>>; getOrElse unwraps a success to the inner Result built
     * by the when, so HTTP outcomes and thrown exceptions both end as one Result<T>.
     */
    private suspend fun <T> call(block: suspend () -> Response<T>): Result<T> = runCatching {
        val response = block()
        val body = response.body()
        when {
            response.isSuccessful && body != null -> Result.success(body)

            // Reached only on a 2xx response whose body is null.
            response.isSuccessful ->
                Result.failure(ProfileError.Unknown)

            else -> Result.failure(
                ProfileError.Backend(
                    backendCode = decodeErrorCode(response.errorBody()?.string(), "identity.internal"),
                ),
            )
        }
    }.getOrElse { error ->
        val mapped =
            when (error) {
                is IOException -> ProfileError.Network
                is Exception -> ProfileError.Unknown
                // Non-exception throwables (errors) are not mapped.
                else -> throw error
            }

        Result.failure(mapped)
    }
}
