package com.dalsanex.ev_charger.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.stubs.push.PushDelivery
import org.koin.core.context.GlobalContext

/**
 * Push set-up at app start: the charging notification channel, the delivery service's device
 * token, and the registration of that token with the gateway.
 */
object Push {
    /** Channel of the charging-session notifications. */
    const val CHANNEL_CHARGING = "charging"

    /** True once the delivery service gave this device a token; the profile's push row needs it. */
    var enabled: Boolean = false
        private set

    /** Call once from Application.onCreate, after Koin has started. */
    fun init(context: Context) {
        val app = context.applicationContext
        val channel = NotificationChannel(
            CHANNEL_CHARGING,
            app.getString(R.string.push_channel_charging),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val token = PushDelivery.token(app) ?: return
        PushDelivery.onMessage = { data -> PushMessages.show(app, data) }
        enabled = true
        GlobalContext.get().get<DeviceRegistrar>().start(token)
    }
}
