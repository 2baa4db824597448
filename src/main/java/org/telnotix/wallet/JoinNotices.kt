/*
 * Posts joining notifications on one channel; tapping any of them opens MainActivity with the earn
 * extra set to true.
 */
package org.telnotix.wallet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object JoinNotices {
    const val CHANNEL = "joining"

    // ids: 41 request received · 42 application accepted · 43 request not sent
    fun post(c: Context, id: Int, title: String, text: String, hidden: Boolean = false) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // Creating the channel before every post is harmless, because re-creating an existing
        // channel id does not duplicate it.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Joining", NotificationManager.IMPORTANCE_DEFAULT))
        // Using the notification id as request code keeps each notice's PendingIntent distinct.
        val open = PendingIntent.getActivity(c, id,
            Intent(c, MainActivity::class.java).putExtra("org.telnotix.wallet.OPEN_EARN", true),
            PendingIntent.FLAG_IMMUTABLE)
        // Any exception while building or posting is caught and discarded, so the caller never
        // sees it.
        runCatching { nm.notify(id,
            android.app.Notification.Builder(c, CHANNEL)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(android.app.Notification.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentIntent(open)
                .setAutoCancel(true)
                .also { b ->
                    if (hidden) {
                        // Hidden notices show only this generic title on a secure lock screen.
                        b.setVisibility(android.app.Notification.VISIBILITY_PRIVATE)
                        b.setPublicVersion(
                            android.app.Notification.Builder(c, CHANNEL)
                                .setContentTitle("New request to join")
                                .setSmallIcon(android.R.drawable.stat_notify_more)
                                .build(),
                        )
                    }
                }
                .build()) }
    }

    /**
     * Posting again with the same id replaces the earlier notice.
     */
    const val RECEIVED = 41; const val ACCEPTED = 42; const val NOT_SENT = 43
}
