package org.telnotix.wallet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import org.telnotix.PlataConnectionLog

/**
 * Posts the partner notices: earning stopped or started, the phone
 * froze Plata, and payouts received.
 */
object PartnerNotices {
    // Notice ids.
    private const val NOT_EARNING = 0x33
    private const val PAYOUT = 0x34
    private const val FROZEN = 0x35

    private const val CHANNEL_EARNING = "earning"
    private const val CHANNEL_PAYOUTS = "payouts"

    private fun prefs(c: Context) =
        c.getSharedPreferences("partner-notices", Context.MODE_PRIVATE)

    /**
     * A stored name that matches no NotEarning entry reads back as null.
     */
    fun noticeState(c: Context): NoticeState = prefs(c).let {
        NoticeState(
            reason = it.getString("reason", null)?.let { n -> NotEarning.entries.firstOrNull { e -> e.name == n } },
            since = it.getLong("since", 0),
            told = it.getString("told", null)?.let { n -> NotEarning.entries.firstOrNull { e -> e.name == n } },
            toldAt = it.getLong("told_at", 0),
            earnedOnce = it.getBoolean("earned_once", false),
        )
    }

    private fun save(c: Context, s: NoticeState) {
        prefs(c).edit()
            .putString("reason", s.reason?.name).putLong("since", s.since)
            .putString("told", s.told?.name).putLong("told_at", s.toldAt)
            .putBoolean("earned_once", s.earnedOnce)
            .apply()
    }

    fun partner(c: Context): Boolean = prefs(c).getBoolean("partner", false)
        // Without the saved flag, any partner listed in the earn prefs counts.
        || c.getSharedPreferences("earn", Context.MODE_PRIVATE)
            .getStringSet("partners", null).orEmpty().isNotEmpty()

    /**
     * The flag is written only once. A partner found only through the earn prefs is not written.
     */
    fun savePartner(c: Context) {
        if (!partner(c)) prefs(c).edit().putBoolean("partner", true).apply()
    }

    /**
     * File the current reason for not earning, or null when there is
     * none, and post, clear or skip the earning notice as [noticeStep]
     * decides.
     */
    fun notEarning(c: Context, reason: NotEarning?, earning: Boolean, now: Long) {
        val (s, action) = noticeStep(noticeState(c), reason, earning, now)
        // The state is saved before the manager lookup, so a step is kept even when nothing can be
        // posted. Otherwise a Tell would repeat on every call.
        save(c, s)
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        if (action == NoticeAction.Clear) {
            nm.cancel(NOT_EARNING)
            return
        }
        // Nothing gives no text, so nothing is posted.
        val (title, line) = noticeText(action) ?: return
        // Creating a channel that already exists does not reset settings the user changed.
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_EARNING, "Earning started and stopped",
            NotificationManager.IMPORTANCE_DEFAULT,
        ))
        // This uses the same id as the stopped notice, so a Started note replaces it. Only Tell
        // gets the warning icon.
        post(c, nm, NOT_EARNING, CHANNEL_EARNING, title, line, earn = true,
            warning = action is NoticeAction.Tell)
    }

    /**
     * The phone stopped Plata for [gapMs]. The line always goes on the
     * connection log; a notice is posted only for gaps of at least
     * [FROZEN_NOTICE_MS].
     */
    fun frozen(c: Context, gapMs: Long, awakeGapMs: Long) {
        // The line is logged before the threshold check, so short freezes still leave a line.
        PlataConnectionLog.note("phone", frozenLine(gapMs, awakeGapMs))
        if (gapMs < FROZEN_NOTICE_MS) return
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_EARNING, "Earning started and stopped",
            NotificationManager.IMPORTANCE_DEFAULT,
        ))
        val (title, line) = frozenText(gapMs)
        post(c, nm, FROZEN, CHANNEL_EARNING, title, line, earn = true, warning = true, keepRunning = true)
    }

    /**
     * Tells about a payout when the total earned grew. A zero payout
     * posts no note, and notes go out no more than once an hour.
     */
    fun earned(c: Context, earned: Long, now: Long) {
        val p = prefs(c)
        // A base of -1 means there is no base yet, and payoutStep then sets one without a note.
        val s = PayoutState(base = p.getLong("earned_base", -1), toldAt = p.getLong("payout_at", 0))
        val (next, amount) = payoutStep(s, earned, now)
        // The base is saved before posting, so a missing manager still moves the base and the hour
        // on.
        p.edit().putLong("earned_base", next.base).putLong("payout_at", next.toldAt).apply()
        if (amount != null && amount > 0) {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL_PAYOUTS, "Payouts",
                NotificationManager.IMPORTANCE_DEFAULT,
            ))
            val (title, line) = payoutText(amount, earned)
            post(c, nm, PAYOUT, CHANNEL_PAYOUTS, title, line, earn = false, warning = false)
        }
    }

    /** Post a notice on the earning channel under the given id. */
    fun tell(c: Context, id: Int, title: String, text: String, earn: Boolean, warning: Boolean, keepRunning: Boolean = false) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_EARNING, "Earning started and stopped",
            NotificationManager.IMPORTANCE_DEFAULT,
        ))
        post(c, nm, id, CHANNEL_EARNING, title, text, earn = earn, warning = warning, keepRunning = keepRunning)
    }

    private fun post(
        c: Context, nm: NotificationManager, id: Int, channel: String,
        title: String, text: String, earn: Boolean, warning: Boolean,
        keepRunning: Boolean = false,
    ) {
        val intent = Intent(c, MainActivity::class.java)
            .apply {
                if (earn) putExtra("org.telnotix.wallet.OPEN_EARN", true)
                if (keepRunning) putExtra("org.telnotix.wallet.KEEP_RUNNING", true)
            }
        // The id doubles as the request code, so each notice keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the new extras when the same id posts again.
        val pi = PendingIntent.getActivity(c, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Any exception from building or posting is swallowed, so callers never see a failed
        // notice.
        runCatching { nm.notify(id, Notification.Builder(c, channel)
            .setContentTitle(title).setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setSmallIcon(if (warning) android.R.drawable.stat_sys_warning
                else android.R.drawable.stat_notify_more)
            .setContentIntent(pi).setAutoCancel(true).build()) }
    }

    /** False when notifications are switched off for the app. */
    fun allowed(c: Context): Boolean =
        c.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() != false
}
