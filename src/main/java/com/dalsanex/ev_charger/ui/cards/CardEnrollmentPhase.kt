package com.dalsanex.ev_charger.ui.cards

/**
 * Card enrollment states: form, busy and terminal states in one place.
 */
sealed interface CardEnrollmentPhase {
    data object Idle : CardEnrollmentPhase

    data class Failed(val code: String?) : CardEnrollmentPhase

    data object Submitting : CardEnrollmentPhase

    /**
     * Authorization is pending at [redirectUrl].
     */
    data class Authorizing(
        val enrollmentId: String,
        val redirectUrl: String,
        val amountMinor: Long?,
        val currency: String?,
    ) : CardEnrollmentPhase

    data object Confirming : CardEnrollmentPhase

    /**
     * Amount and currency are both nullable, so display must handle either being absent.
     */
    data class Succeeded(
        val amountMinor: Long?,
        val currency: String?,
    ) : CardEnrollmentPhase

    /** Outcome could not be determined. */
    data object Unresolved : CardEnrollmentPhase

    /**
     * True only for Submitting, Authorizing and Confirming. With no else branch, a new phase fails
     * to compile until it is classified here.
     */
    val isBusy: Boolean
        get() = when (this) {
            is Idle -> false
            is Submitting -> true
            is Authorizing -> true
            is Confirming -> true
            is Succeeded -> false
            is Failed -> false
            is Unresolved -> false
        }
}
