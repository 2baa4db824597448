package org.telnotix.wallet

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import org.telnotix.PlataConnectionLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the app coming back by itself: an alarm wakes it every ten minutes while
 * Plata is wanted and is armed again on every wake. Restarts and refused starts
 * are written to the connection log and, at a limited rate, shown as notices.
 */
object KeepAlive {

    /** One alarm every 10 min. */
    const val EVERY_MS = 600_000L

    /** Not running this long: the phone closed it, say so. */
    const val GONE_AFTER_MS = 900_000L

    /** The alarm is re-armed only once the last arm is at least this old. */
    const val REARM_AFTER_MS = 240_000L

    /** Notification id of the refused-start notice. */
    const val REFUSED_NOTICE = 55

    /** Shown when the phone had closed it and it started again by itself. */
    const val RESTARTED_NOTICE = 54

    /** At most this many restarts are kept in the history. */
    const val KEPT = 20

    /** Only restarts within this span still count. */
    const val DAY_MS = 24 * 60 * 60_000L

    /** From this many kept restarts on, the notice says the phone keeps closing it. */
    const val KEEPS_CLOSING = 3

    /** At most one restart notice per this interval, per app. Within that, nothing. */
    const val TELL_EVERY_MS = 6L * 60 * 60_000L

    /** Keys: beat (last contact), armed-<receiver> (when the alarm was last armed). */
    private const val PREFS = "keep-alive"
    private const val BEAT = "beat"
    private const val TOLD_AT = "told_at"
    private const val TOLD_KIND = "told_kind"
    private const val RESTARTS = "restarts"

    /** The refused line is written to the log at most once per this interval. */
    const val REFUSED_LINE_EVERY_MS = 60L * 60_000L

    private const val REFUSED_AT = "refused_at"
    private const val REFUSED_LINE_AT = "refused_line_at"

    /** Receivers already armed in this process. */
    private val armedHere: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun prefs(c: Context) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun armedKey(receiver: Class<out BroadcastReceiver>) =
        "armed-${receiver.simpleName}"

    /**
     * Re-arm only if the last arm is unknown, lies in the future, or is at least
     * [REARM_AFTER_MS] old. Pure and testable.
     */
    fun shouldArm(lastArmMs: Long?, now: Long): Boolean =
        lastArmMs == null || now < lastArmMs || now - lastArmMs >= REARM_AFTER_MS

    /**
     * Keeps only the restarts of the last day, and of those the most recent
     * [KEPT]. Pure and testable.
     */
    fun keptRestarts(restarts: List<Long>, now: Long): List<Long> {
        // Keeps times from the last day only: a difference below zero (a time in the future) or of
        // a full day or more drops it. With now = 100_000_000, a restart at 10_000_000 is
        // 90_000_000 old, over 86_400_000, and is dropped.
        val recent = restarts.filter { now - it in 0 until DAY_MS }
        // Restarts are stored in the order they happened, so the last [KEPT] are the most recent.
        return recent.takeLast(KEPT)
    }

    /**
     * What to say about the restarts. Pure and testable: nothing without kept
     * restarts, "again" below [KEEPS_CLOSING] and "keeps closing" from there on.
     * Within [TELL_EVERY_MS] of the last notice nothing is said, unless it
     * escalates from "again" to "keeps closing".
     */
    fun restartNotice(
        restarts: List<Long>,
        lastToldMs: Long?,
        now: Long,
        lastKind: RestartNotice? = null
    ): RestartNotice? {
        val n = keptRestarts(restarts, now).size
        if (n == 0) return null
        val next = if (n >= KEEPS_CLOSING) RestartNotice.KeepsClosing else RestartNotice.Again
        // Escalating from "again" to "keeps closing" is the only thing that breaks the silence.
        val escalated = next == RestartNotice.KeepsClosing && lastKind == RestartNotice.Again
        // A last notice that lies in the future does not silence anything, so a clock set back
        // cannot block notices.
        val covered = lastToldMs != null && now - lastToldMs in 0 until TELL_EVERY_MS
        // "keeps closing" after "keeps closing" stays silent inside the interval, as does "again"
        // after "keeps closing".
        if (covered && !escalated) return null
        return next
    }

    /**
     * May another one be told? True if nothing was told yet, the last time lies
     * in the future, or at least [every] has passed. Pure and testable.
     */
    fun mayTell(lastMs: Long?, now: Long, every: Long = TELL_EVERY_MS): Boolean =
        lastMs == null || now < lastMs || now - lastMs >= every

    fun goneText(gapMs: Long): String {
        // Minutes are rounded down and a negative gap shows as 0. 89 min gives "89 min", 150 min
        // gives "2 h".
        val min = (gapMs.coerceAtLeast(0)) / 60_000
        return if (min < 90) "$min min" else "${min / 60} h"
    }

    private fun appName(founder: Boolean) = if (founder) "Plata Founder" else "Plata"

    /** Log line for a gap in which the app was not running. */
    fun goneLine(gapMs: Long, founder: Boolean, phoneRestarted: Boolean = false): String {
        val app = appName(founder)
        val why = if (phoneRestarted)
            "the phone was off or had restarted"
        else
            "the phone had closed it"
        return "$app was not running for ${goneText(gapMs)}: $why"
    }

    fun restartedLine(founder: Boolean): String =
        if (founder)
            "The phone had closed Plata Founder: its partners started again by themselves"
        else
            "The phone had closed Plata: earning started again by itself"

    fun refusedLine(founder: Boolean): String =
        if (founder)
            "Android did not let Plata Founder start its partners in the background: open Plata Founder once"
        else
            "Android did not let Plata start earning in the background: open Plata once"

    /** Title and body for each restart notice. */
    fun restartText(notice: RestartNotice, founder: Boolean): Pair<String, String> {
        val app = appName(founder)
        return when (notice) {
            RestartNotice.Again -> if (founder)
                "Your partners started again" to "Your phone had closed $app. It restarted by itself."
            else
                "Earning started again" to "Your phone had closed $app. It restarted by itself."
            RestartNotice.KeepsClosing -> if (founder)
                "Your phone keeps closing $app" to
                        "Allow it in the background in the phone's battery settings."
            else
                "Your phone keeps closing $app" to "Tap to keep it running. 2 steps."
        }
    }

    fun refusedText(founder: Boolean): Pair<String, String> {
        val app = appName(founder)
        return if (founder)
            "Your partners are not running" to
                    "Your phone stopped $app. Open it to start again."
        else
            "Plata is not earning" to "Your phone stopped it. Open $app to start again."
    }

    private fun pending(c: Context, receiver: Class<out BroadcastReceiver>): PendingIntent {
        val i = Intent(c, receiver).setAction(ACTION)
        return PendingIntent.getBroadcast(
            c, 0, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * (Re)arms the alarm. The first arm of a receiver in this process and a forced
     * arm always go through; otherwise only when [shouldArm] says so. Exact when
     * allowed, inexact otherwise or when the exact one is refused. If scheduling
     * fails, the receiver is no longer counted as armed in this process.
     */
    fun arm(
        c: Context,
        receiver: Class<out BroadcastReceiver>,
        now: Long = System.currentTimeMillis(),
        force: Boolean = false
    ) {
        val p = prefs(c)
        val key = armedKey(receiver)
        // A stored 0 or no entry means it was never armed.
        val last = p.getLong(key, 0).takeIf { it > 0 }
        // This marks the receiver as armed in this process before scheduling, and returns true
        // only the first time.
        val firstHere = armedHere.add(receiver.name)
        // A forced arm skips both the first-arm check and the age check.
        if (!force && !firstHere && !shouldArm(last, now)) return
        runCatching {
            val am = c.getSystemService(AlarmManager::class.java)
            // Without an AlarmManager nothing is scheduled and no arm time is written.
            if (am != null) {
                // Uses time since boot, so changing the wall clock does not move the alarm.
                val at = SystemClock.elapsedRealtime() + EVERY_MS
                // The same request code and intent give the same PendingIntent, so arming again
                // replaces the pending alarm instead of adding one.
                val i = pending(c, receiver)
                try {
                    // From API 31 an exact alarm needs permission, so it falls back to an inexact
                    // one when that is missing.
                    if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, i)
                    else
                        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, i)
                } catch (e: SecurityException) {
                    // The exact alarm was refused anyway, so an inexact one is set instead.
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, i)
                }
                // It is recorded only once it is on the clock.
                p.edit().putLong(key, now).apply()
            }
        }.onFailure { armedHere.remove(receiver.name) }
    }

    fun armed(c: Context, receiver: Class<out BroadcastReceiver>): Boolean =
        prefs(c).getLong(armedKey(receiver), 0) > 0

    fun cancel(c: Context, receiver: Class<out BroadcastReceiver>) {
        armedHere.remove(receiver.name)
        runCatching {
            c.getSystemService(AlarmManager::class.java)?.cancel(pending(c, receiver))
        }
        // Drops the arm time and the last contact; writes only if there is something to drop.
        val p = prefs(c)
        if (p.contains(armedKey(receiver)) || p.contains(BEAT))
            p.edit().remove(armedKey(receiver)).remove(BEAT).apply()
    }

    fun beat(c: Context, now: Long = System.currentTimeMillis()) =
        prefs(c).edit().putLong(BEAT, now).apply()

    fun lastBeat(c: Context): Long? =
        prefs(c).getLong(BEAT, 0).takeIf { it > 0 }

    /**
     * Called when the app starts. Clears the refused notice; if the app is wanted
     * and the last contact is at least [GONE_AFTER_MS] old, logs and returns the
     * line about the gap, otherwise returns null.
     */
    fun started(c: Context, now: Long = System.currentTimeMillis(), wanted: Boolean): String? {
        // The app is running again, so the refused notice no longer holds.
        try {
            val nm = c.getSystemService(NotificationManager::class.java)
            nm?.cancel(REFUSED_NOTICE)
        } catch (e: Throwable) { }
        val last = lastBeat(c)
        // With no contact recorded, or when not wanted, nothing is logged and no contact is
        // written.
        if (!wanted || last == null || now - last < GONE_AFTER_MS) return null
        beat(c, now)
        val gap = now - last
        // A last contact from before the current boot means the phone was off or restarted.
        val phoneRestarted = last < now - SystemClock.elapsedRealtime()
        val line = goneLine(gap, founder = false, phoneRestarted = phoneRestarted)
        PlataConnectionLog.note("phone", line)
        return line
    }

    /**
     * Called on each alarm wake. Does nothing unless armed; cancels if no longer
     * wanted. If not alive, tries [start]; a successful start is recorded as a
     * restart. Always re-arms. Returns whether it was started here.
     */
    fun fired(
        c: Context,
        receiver: Class<out BroadcastReceiver>,
        wanted: Boolean,
        alive: Boolean,
        now: Long = System.currentTimeMillis(),
        start: () -> Boolean
    ): Boolean {
        // A wake after [cancel] finds no arm time and stops here without arming again.
        if (!armed(c, receiver)) return false
        if (!wanted) { cancel(c, receiver); return false }
        // Starts only when not alive. A start that throws counts as not started.
        val started = !alive && try { start() } catch (e: Throwable) { false }
        if (started) restarted(c, now)
        // Each alarm fires once, so every wake must arm again. Forcing it skips the
        // [REARM_AFTER_MS] check.
        arm(c, receiver, force = true, now = now)
        return started
    }

    /** The stored restart times. */
    fun restarts(c: Context): List<Long> =
        prefs(c).getString(RESTARTS, null).orEmpty()
            .split(",").mapNotNull { it.toLongOrNull() }

    /**
     * It had been closed and started again by itself: records the restart, logs
     * it, and shows a notice when [restartNotice] says so.
     */
    fun restarted(c: Context, now: Long = System.currentTimeMillis()) {
        val p = prefs(c)
        // The new restart is added before trimming, so it always counts toward the notice.
        val all = restarts(c) + now
        val kept = keptRestarts(all, now)
        p.edit().putString(RESTARTS, kept.joinToString(",")).apply()
        PlataConnectionLog.note("phone", restartedLine(founder = false))
        // A stored kind that matches no entry is treated as no earlier notice.
        val lastToldKind = p.getString(TOLD_KIND, null)?.let { kind -> RestartNotice.entries.firstOrNull { kind == it.name } }
        val notice = restartNotice(
            kept,
            p.getLong(TOLD_AT, 0).takeIf { it > 0 },
            now,
            lastToldKind
        ) ?: return
        // The time and kind are saved before showing the notice, so the next call sees them.
        p.edit().putLong(TOLD_AT, now).putString(TOLD_KIND, notice.name).apply()
        val (title, body) = restartText(notice, founder = false)
        // Only "keeps closing" leads to keeping it running.
        val ongoing = notice == RestartNotice.KeepsClosing
        PartnerNotices.tell(c, RESTARTED_NOTICE, title, body, earn = true, warning = true, keepRunning = ongoing)
    }

    /**
     * Android refused the start in the background. The log line is written at most
     * once per [REFUSED_LINE_EVERY_MS], the notice at most once per [TELL_EVERY_MS].
     */
    fun refused(c: Context, now: Long = System.currentTimeMillis()) {
        val p = prefs(c)
        // The log line has its own time key and a shorter interval than the notice, so the two are
        // limited separately.
        if (mayTell(p.getLong(REFUSED_LINE_AT, 0).takeIf { it > 0 }, now, REFUSED_LINE_EVERY_MS)) {
            p.edit().putLong(REFUSED_LINE_AT, now).apply()
            PlataConnectionLog.note("phone", refusedLine(founder = false))
        }
        val last = p.getLong(REFUSED_AT, 0).takeIf { it > 0 }
        if (!mayTell(last, now)) return
        p.edit().putLong(REFUSED_AT, now).apply()
        val (title, body) = refusedText(founder = false)
        PartnerNotices.tell(c, REFUSED_NOTICE, title, body, earn = true, warning = true, keepRunning = true)
    }

    const val ACTION = "org.telnotix.wallet.KEEP_ALIVE"
}
