package org.telnotix.wallet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.io.File
import org.telnotix.PlataInvites

/**
 * Puts invitation news on screen. A separate object only so the channel is
 * created in one place and the look of the line is the same for every
 * kind of news.
 */
object InviteNotices {
    const val CHANNEL = "invitations"
    const val GUEST_GIFT = 61
    const val GUEST_MISSED = 62
    const val HOST_GIFT = 63
    const val HOST_USED = 64

    fun post(c: Context, n: InviteNotice) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists only updates its name, so this can run on every
        // post.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Invitations and gifts",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
        // Tapping the line opens the app on the earn screen.
        val tap = PendingIntent.getActivity(
            c,
            n.id,
            Intent(c, MainActivity::class.java)
                .putExtra("org.telnotix.wallet.OPEN_EARN", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // A failing notify is dropped, so look still goes on to keep the answer.
        runCatching {
            nm.notify(
                n.id,
                Notification.Builder(c, CHANNEL)
                    .setContentTitle(n.title)
                    .setContentText(n.text)
                    // The whole text shows once the line is expanded; the
                    // short text above is only what is seen before that.
                    .setStyle(Notification.BigTextStyle().bigText(n.text))
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setContentIntent(tap)
                    .setAutoCancel(true)
                    .build(),
                )
        }
    }

    /**
     * Asks the node about this wallet's invitations when there is
     * something worth watching, posts whatever is new and keeps the
     * answer. A phone with no owner returns without touching the
     * network at all.
     */
    fun look(
        c: Context,
        now: Long = System.currentTimeMillis(),
    ): Unit {
        if (!InviteStore.hasOwner(c)) return
        val wallet = File(c.filesDir, "wallet.json").path
        // What had been told so far, read before this answer is kept,
        // else the same news would be posted on every sweep.
        val lastTold = InviteStore.told(c)
        // A failing or null lookup counts as having no codes of its own rather than stopping the
        // sweep.
        val mine = runCatching {
            PlataInvites.mine(wallet, null)?.let(::parseMyCodes)
        }.getOrNull().orEmpty()
        val invited =
            JoinTasks.read(c.filesDir)?.invite != null

        // With nothing told yet, the last kept status decides whether there is anything worth
        // watching.
        if (!inviteWatch(lastTold ?: InviteStore.status(c), mine, invited, now)) return

        val genesis = Network.genesis(c).path

        val answer = askInviteStatus(c, genesis, wallet)
        // With no answer row, nothing is posted or stored.
        val row = answer.first ?: return
        // Nothing is stored unless the answer parses as a report.
        val status = parseInviteStatus(row) ?: return
        for (n in inviteNews(lastTold, status)) post(c, n)
        // Kept only after the news is posted, so the next sweep compares against this answer.
        InviteStore.saveTold(c, row)
        InviteStore.saveStatus(c, row)
    }
}
