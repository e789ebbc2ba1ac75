/*
 * Immutable snapshot of the cards screen: loading flag, card list, separate load and action error
 * codes, the busy card and the enrollment phase.
 */
package com.dalsanex.ev_charger.ui.cards

import com.dalsanex.ev_charger.network.dto.PaymentMethodDto

data class CardsUiState(
    val loading: Boolean = true,
    val cards: List<PaymentMethodDto> = emptyList(),
    val loadErrorCode: String? = null,
    val actionErrorCode: String? = null,
    val busyCardId: String? = null,
    val phase: CardEnrollmentPhase = CardEnrollmentPhase.Idle,
) {
    /**
     * Stays false while loading or when a load error is set, so an empty list counts as empty only
     * once loading ends without a load error.
     */
    val isEmpty: Boolean get() = cards.isEmpty() && !loading && loadErrorCode == null
}
