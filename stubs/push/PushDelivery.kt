package com.dalsanex.ev_charger.stubs.push

import android.content.Context
import java.util.UUID

/**
 * Stand-in for the push delivery service (a cloud messaging service, which can't be had here
 * and doesn't run under Robolectric). It gives this install a device token and delivers a
 * message to the handler the app set, as the service would on a device.
 */
object PushDelivery {
    /** The app's handler of delivered messages. */
    var onMessage: ((Map<String, String>) -> Unit)? = null

    /** This install's device token, made once and kept in the app's preferences. */
    fun token(context: Context): String? {
        val prefs = context.getSharedPreferences("push_delivery", Context.MODE_PRIVATE)
        return prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
    }

    /** Delivers one message (data payload) to the app. */
    fun deliver(data: Map<String, String>) {
        onMessage?.invoke(data)
    }
}
