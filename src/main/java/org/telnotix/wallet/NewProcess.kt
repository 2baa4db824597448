package org.telnotix.wallet

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import org.telnotix.PlataConnectionLog
import org.telnotix.PlataTor

// The repair for a private connection that will not start again.
//
// When PlataTor says it needs a new process, Plata schedules its own start and ends the
// current process, so the private connection starts in a process that starts empty.
//
// The SharedPreferences guard is the whole of the safety. If the new process is somehow
// also broken, it finds the old timestamp and stops instead - a loop is not a repair.
object NewProcess {

    private const val PREFS = "new-process"
    private const val LAST = "last"

    // The least time between two starts of a new process.
    const val MIN_GAP_MS = 10 * 60 * 1000L

    // The action that starts the app afresh.
    const val ACTION = "org.telnotix.wallet.START_AGAIN"

    // How long after `last` the new process still counts as asked for.
    const val ASKED_WITHIN_MS = 3 * 60 * 1000L

    fun asked(c: Context): Boolean = asked(last(c), System.currentTimeMillis())

    /**
     * If the clock has gone back, now is before last and the difference is negative, so this is
     * false. An unset last (0) is also false.
     */
    fun asked(lastMs: Long, nowMs: Long): Boolean =
        lastMs > 0 && nowMs - lastMs in 0..ASKED_WITHIN_MS

    private fun last(c: Context): Long =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(LAST, 0)

    // How long after this process ends its replacement is started.
    const val START_AFTER_MS = 2000L

    /**
     * If no new process was ever started, this is always allowed. Otherwise at least 10 minutes
     * must have passed. last 1,000,000 and now 1,500,000 differ by 500,000 ms, which is less than
     * 600,000, so the start is refused.
     */
    fun mayStart(lastMs: Long, nowMs: Long): Boolean =
        lastMs <= 0 || nowMs - lastMs >= MIN_GAP_MS

    /**
     * Start Plata afresh if the private connection has asked for a new process and it may.
     * True when this caller has taken the chance.
     *
     * [stop] runs on a thread of its own before the process ends. [receiver] is the
     * broadcast receiver that starts the replacement.
     */
    fun ifPrivateConnectionCannotStart(
        c: Context,
        receiver: Class<out BroadcastReceiver>,
        stop: () -> Unit,
    ): Boolean {
        if (!PlataTor.needsNewProcess()) return false
        val now = System.currentTimeMillis()
        if (!mayStart(last(c), now)) return false
        // commit() writes the time before returning, so it is on disk before the process is
        // killed. An asynchronous write could be lost.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(LAST, now).commit()
        PlataConnectionLog.note(
            "tor",
            "Private connection could not start again inside Plata: Plata starts itself again",
        )

        val app = c.applicationContext
        // stop() runs off the caller's thread, so the caller gets true at once.
        Thread {
            // stop() may throw, which must neither skip the restart nor stop it being
            // scheduled.
            runCatching { stop() }
            runCatching { schedule(app, receiver) }
            // The process is killed only after the alarm has been asked for.
            Process.killProcess(Process.myPid())
        }.start()
        return true
    }

    private fun schedule(c: Context, receiver: Class<out BroadcastReceiver>) {
        // Android opens the app again when the alarm's broadcast reaches the receiver.
        val intent = Intent(c, receiver).setAction(ACTION)
        // Request code 0 with FLAG_UPDATE_CURRENT means a later alarm replaces an earlier one
        // instead of adding another.
        val pending = PendingIntent.getBroadcast(
            c, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val alarms = c.getSystemService(AlarmManager::class.java)!!
        val at = System.currentTimeMillis() + START_AFTER_MS
        // On API 31 and later, without permission for exact alarms, the alarm is inexact. The
        // start may then come well after START_AFTER_MS.
        if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } else {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }
}
