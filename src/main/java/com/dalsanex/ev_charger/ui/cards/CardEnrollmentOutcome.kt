package com.dalsanex.ev_charger.ui.cards

import com.dalsanex.ev_charger.network.dto.CardEnrollmentStatusDto

/**
 * Final result of a card enrollment: success, failure, or unresolved.
 */
sealed interface CardEnrollmentOutcome {
    data class Succeeded(val status: CardEnrollmentStatusDto) : CardEnrollmentOutcome

    data class Failed(val status: CardEnrollmentStatusDto) : CardEnrollmentOutcome

    /**
     * lastStatus is nullable, so unlike Succeeded and Failed this outcome may carry no status.
     */
    data class Unresolved(val lastStatus: CardEnrollmentStatusDto?) : CardEnrollmentOutcome
}
