package com.dalsanex.ev_charger.ui.cards

import com.dalsanex.ev_charger.network.dto.PaymentMethodDto

/**
 * Whether the rider's cards let a charge start. Only a known lack of an approved card blocks the
 * start; an unchecked or failed check leaves the decision to the backend.
 */
enum class StartCardReadiness {
    /** Not checked, e.g. while signed out. */
    NOT_CHECKED,
    LOADING,
    /** A card is approved for automatic session payments. */
    READY,
    /** No card is approved for automatic session payments. */
    NEEDS_APPROVAL,
    /** The payment methods could not be loaded. */
    UNAVAILABLE;

    /** True unless the check is running or found no approved card. */
    val allowsStart: Boolean
        get() = this != LOADING && this != NEEDS_APPROVAL

    /** True when the station sheet should offer to add or approve a card. */
    val showsApproveCardCta: Boolean
        get() = this == NEEDS_APPROVAL

    companion object {
        /** READY when any card is approved for automatic session payments. */
        fun from(cards: List<PaymentMethodDto>): StartCardReadiness =
            if (cards.any { it.automaticSessionPayments }) READY else NEEDS_APPROVAL
    }
}
