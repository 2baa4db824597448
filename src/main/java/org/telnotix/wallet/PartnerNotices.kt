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

/** A gap shorter than this is not a freeze. */
const val FROZEN_AFTER_MS: Long = 2 * 60 * 1000L

/** A freeze shorter than this is logged but not posted. */
const val FROZEN_NOTICE_MS: Long = 10 * 60 * 1000L

/** Minimum time before telling the same reason again. */
const val SAME_AGAIN_MS: Long = 6 * 60 * 60 * 1000L

/** Minimum time before telling a different reason. */
const val ANY_AGAIN_MS: Long = 60 * 60 * 1000L

/** Minimum time between payout notes. */
const val PAYOUT_EVERY_MS: Long = 60 * 60 * 1000L

/** Return the suspend duration to announce, if one should be shown. */
fun frozenFor(elapsedGap: Long): Long? =
    if (elapsedGap < FROZEN_AFTER_MS) null else elapsedGap

/** Why a partner is not earning, or null when nothing is wrong. */
fun notEarning(block: EarnBlock, partner: Boolean, box: PartnerBox?, offerRecorded: Boolean): NotEarning? {
    // A non-partner, or a block that is off, never has a reason.
    if (!partner || block == EarnBlock.Off) return null
    return when (block) {
        EarnBlock.Offline -> NotEarning.Offline
        EarnBlock.LowBattery -> NotEarning.LowBattery
        EarnBlock.NeedsWifi -> NotEarning.NeedsWifi
        EarnBlock.DataCapReached -> NotEarning.DataCap
        else -> when (box) {
            // Any block not listed above falls through to the box state, and a missing box reads
            // as not running.
            null, PartnerBox.Offline -> NotEarning.NotRunning
            PartnerBox.Earning, PartnerBox.WaitingToJoin, PartnerBox.Off, PartnerBox.Paused,
            PartnerBox.Elsewhere, PartnerBox.Starting, PartnerBox.Connecting, PartnerBox.Syncing -> null
            // Waiting for a turn is fine once an offer is on record.
            PartnerBox.WaitingForTurn -> if (offerRecorded) null else NotEarning.NotHeard
            PartnerBox.Reconnecting -> NotEarning.NoLink
            PartnerBox.Behind -> NotEarning.CatchingUp
            PartnerBox.NoInternet -> NotEarning.Offline
            PartnerBox.NotHeard -> NotEarning.NotHeard
        }
    }
}

/**
 * Decide. A reason starts to be told once it is [NotEarning.afterMs]
 * old. The six hour wait only applies to the reason already told,
 * so a different reason gets its own note after an hour, once it is
 * old enough.
 *
 * Earning alone is told too, the first time, and when it comes back
 * after a told reason. Later starts say nothing.
 *
 * A reason that clears before its first note lands changes nothing.
 */
fun noticeStep(
    s: NoticeState, reason: NotEarning?, earning: Boolean, now: Long,
): Pair<NoticeState, NoticeAction> {
    // A changed reason, including a change to null, restarts since at now.
    var st = if (reason != s.reason) s.copy(reason = reason, since = now) else s
    if (reason == null) {
        // This uses s.since, not st.since, which was just reset. A reason that began at 1000 and
        // cleared at 4000 reports 3000 ms stopped.
        if (earning && st.told != null) return st.copy(told = null, earnedOnce = true) to
            NoticeAction.Started(now - s.since, st.told)
        // Only the first earning ever gets the welcome note.
        if (earning && !st.earnedOnce) return st.copy(earnedOnce = true) to NoticeAction.Started(null, null)
        // Cleared before the first note: nothing to do.
        // Cleared later: we were telling, and have stopped.
        return if (st.told != null) st.copy(told = null) to NoticeAction.Clear
        else st to NoticeAction.Nothing
    }
    // Age counts from the last change of reason, not from the last note.
    val old = now - st.since >= reason.afterMs
    // After a note at 0, the same reason waits until 6 h, while a different one waits only until 1
    // h.
    val fresh = if (st.told == reason) now - st.toldAt < SAME_AGAIN_MS
        else now - st.toldAt < ANY_AGAIN_MS
    return if (old && !fresh) {
        st.copy(told = reason, toldAt = now) to NoticeAction.Tell(reason)
    } else st to NoticeAction.Nothing
}

/** The words to post, or null when nothing should be posted. */
fun noticeText(action: NoticeAction): Pair<String, String>? = when (action) {
    is NoticeAction.Tell -> "Plata stopped earning" to action.reason.text
    is NoticeAction.Started -> "Plata is earning" to (
        if (action.stoppedFor == null) "Your partner's votes count now. You are paid at each payout."
        else "Earning again after ${plainSpan(action.stoppedFor)}.")
    else -> null
}

/** The new base, and the payout to tell about, at most once per
 *  [PAYOUT_EVERY_MS]. A missing base or a lower total resets the
 *  base without a note. */
fun payoutStep(s: PayoutState, earned: Long, now: Long): Pair<PayoutState, Long?> {
    if (s.base < 0 || earned < s.base) return s.copy(base = earned) to null
    // Growth inside the hour keeps the old base, so the next note sums it. With base 100, a total
    // of 150 at 30 min and 180 at 70 min gives one note of 80.
    if (earned > s.base && now - s.toldAt >= PAYOUT_EVERY_MS) {
        return PayoutState(base = earned, toldAt = now) to earned - s.base
    }
    return s to null
}

/** The log line for a freeze. [awakeGapMs] is how much of the gap
 *  the phone was awake. */
fun frozenLine(gapMs: Long, awakeGapMs: Long): String {
    // This is clamped at zero in case the awake time runs past the gap.
    val asleep = (gapMs - awakeGapMs).coerceAtLeast(0)
    val where = when {
        // Being asleep for all but a second of the gap counts as all asleep: a 600000 gap with 500
        // awake reads as asleep.
        asleep >= gapMs - 1000 -> ", the phone asleep"
        asleep < 1000 -> ", the phone awake"
        else -> ", the phone asleep ${plainSpan(asleep)} of it"
    }
    return "The phone stopped Plata for ${plainSpan(gapMs)}$where"
}

/** What the earner needs to read now, in plain words. */
fun frozenText(gapMs: Long): Pair<String, String> =
    "The phone stopped Plata for ${plainSpan(gapMs)}" to
        "It could not earn meanwhile. Allow Plata in the background to keep it running."

/** Seconds, minutes, hours, days, for gaps measured in milliseconds. */
fun plainSpan(ms: Long): String {
    // Units truncate rather than round: 119999 gives "1 min", and 90000000 gives "1 day 1 h".
    val m = ms / 60_000
    val h = m / 60
    val d = h / 24
    return when {
        ms / 1000 < 60 -> "${ms / 1000} s"
        m < 60 -> "$m min"
        h < 24 -> { val left = m % 60; if (left == 0L) "$h h" else "$h h $left min" }
        else -> { val left = h % 24; if (left == 0L) "$d day${if (d == 1L) "" else "s"}" else "$d day${if (d == 1L) " " else "s "}${left} h" }
    }
}

/** The payout and the total, as numbers. */
fun payoutText(amount: Long, total: Long): Pair<String, String> =
    "+${formatPhone(amount)} PLATA earned" to
        "Payout received. ${formatPhone(total)} PLATA earned in all."
