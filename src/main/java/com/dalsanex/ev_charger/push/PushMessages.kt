package com.dalsanex.ev_charger.push

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalsanex.ev_charger.MainActivity
import com.dalsanex.ev_charger.R

/**
 * Turns a delivered push message into a notification on the charging channel. Tapping it opens
 * MainActivity with the message's session id, which NotificationOpen passes on.
 */
object PushMessages {
    /** Message keys: the session id, the title and the body. */
    const val KEY_SESSION_ID = "session_id"
    const val KEY_TITLE = "title"
    const val KEY_BODY = "body"

    /** Posts the message; does nothing while notifications are off for the app. */
    @SuppressLint("MissingPermission")
    fun show(context: Context, data: Map<String, String>) {
        if (!PushSettings.isOn(context)) return
        val sessionId = data[KEY_SESSION_ID]
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(NotificationOpen.EXTRA_SESSION_ID, sessionId)
        val tap = PendingIntent.getActivity(
            context,
            sessionId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, Push.CHANNEL_CHARGING)
            .setSmallIcon(R.drawable.ic_bolt)
            .setContentTitle(data[KEY_TITLE])
            .setContentText(data[KEY_BODY])
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(sessionId.hashCode(), notification)
    }
}
