package com.dalsanex.ev_charger.data.repository

import com.dalsanex.ev_charger.network.BillingApi
import com.dalsanex.ev_charger.network.BillingError
import com.dalsanex.ev_charger.network.decodeErrorCode
import com.dalsanex.ev_charger.network.dto.CardEnrollmentAcceptedDto
import com.dalsanex.ev_charger.network.dto.CardEnrollmentRequestDto
import com.dalsanex.ev_charger.network.dto.CardEnrollmentStatusDto
import com.dalsanex.ev_charger.network.dto.PaymentMethodDto

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Response

/** Lists, enrolls, and removes the user's payment methods through [BillingApi]. */
class BillingRepository(private val api: BillingApi) {

    /** The user's saved payment methods, the default one first. */
    suspend fun paymentMethods(): Result<List<PaymentMethodDto>> = withContext(Dispatchers.IO) {
        // false sorts before true, so sorting descending puts defaults first. The sort is stable,
        // so the rest keep the server order; [A, B*, C] becomes [B*, A, C].
        call { api.paymentMethods() }.map { listed ->
            listed.paymentMethods.sortedByDescending { it.isDefault }
        }
    }

    /** Starts a card enrollment. The [idempotencyKey] is sent along with the request. */
    suspend fun startCardEnrollment(idempotencyKey: String): Result<CardEnrollmentAcceptedDto> =
        withContext(Dispatchers.IO) {
            call { api.startCardEnrollment(idempotencyKey, CardEnrollmentRequestDto(true)) }
        }

    /** One-shot status read for a card enrollment. */
    suspend fun cardEnrollment(id: String): Result<CardEnrollmentStatusDto> =
        withContext(Dispatchers.IO) { call { api.cardEnrollment(id) } }

    /** Deletes a saved payment method. */
    suspend fun deletePaymentMethod(id: String): Result<Unit> =
        withContext(Dispatchers.IO) { callEmpty { api.deletePaymentMethod(id) } }

    /** Makes a saved payment method the user's default. */
    suspend fun setDefaultPaymentMethod(id: String): Result<Unit> =
        withContext(Dispatchers.IO) { callEmpty { api.setDefaultPaymentMethod(id) } }

    /** Runs a billing call, mapping transport errors, non-2xx responses and an absent body
     *  to a typed [BillingError]; cancellation is rethrown. */
    private suspend fun <T> call(block: suspend () -> Response<T>): Result<T> {
        try {
            val response = block()
            val body = response.body()
            // Retrofit leaves body null on non-2xx responses, so both checks are needed to tell a
            // real success from an empty 2xx.
            if (response.isSuccessful && body != null) {
                return Result.success(body)
            }
            if (response.isSuccessful) {
                // 2xx with no body — a server contract violation, not a user-actionable error.
                return Result.failure(BillingError.Unknown)
            }
            val key = decodeErrorCode(response.errorBody()?.string(), "billing.internal")
            return Result.failure(BillingError.Backend(key))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return Result.failure(BillingError.Network)
        } catch (e: Exception) {
            return Result.failure(BillingError.Unknown)
        }
    }

    /** Like [call], but any 2xx counts as success and the body is ignored. */
    private suspend fun callEmpty(block: suspend () -> Response<Unit>): Result<Unit> {
        try {
            val response = block()
            // A 204 has a null body, which call would turn into Unknown; here only the status
            // counts.
            if (response.isSuccessful) {
                return Result.success(Unit)
            }
            val key = decodeErrorCode(response.errorBody()?.string(), "billing.internal")
            return Result.failure(BillingError.Backend(key))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return Result.failure(BillingError.Network)
        } catch (e: Exception) {
            return Result.failure(BillingError.Unknown)
        }
    }
}
