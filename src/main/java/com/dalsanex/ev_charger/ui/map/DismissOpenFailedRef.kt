/*
 * Adapts a ChargingViewModel's dismissOpenFailed into a no-argument callable bound to that
 * receiver.
 */
package com.dalsanex.ev_charger.ui.map

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissOpenFailedRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChargingViewModel::class.java, "dismissOpenFailed", "dismissOpenFailed()V", 0),
    Function0<Any?> {
    override fun invoke(): Any? {
        // Throws ClassCastException when built with a receiver that is not a ChargingViewModel.
        return (this.receiver as ChargingViewModel).dismissOpenFailed()
    }
}
