package org.telnotix.wallet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Finishes in-flight swaps in the background. It keeps running while any swap is unfinished
 * or offers are kept open on disk, and stops itself otherwise.
 */
class SwapService : Service() {

    /**
     * One thread runs every tick, so ticks never overlap; each tick schedules the next.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var started = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CrashReport.install(this)
        val note = notification("Finishing your swap")
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(
                NOTIFICATION_ID, note,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, note)
        }
        // onStartCommand runs on every start request, and startForeground must be called each
        // time, but a second tick chain must not start.
        if (!started) {
            started = true
            worker.schedule(::tick, 0, TimeUnit.SECONDS)
        }
        // If killed, the service is recreated with a null intent and resumes ticking.
        return START_STICKY
    }

    /** Polls the swap engine and reschedules itself: every 5 s while swaps are unfinished, else every 30 s. */
    private fun tick() {
        // Any failure here falls back to the disk count instead of ending the tick chain.
        val json = try {
            Swaps.client(this).tick()
        } catch (e: Throwable) {
            null
        }
        // Count from the engine's answer; fall back to the saved file when it is missing or unreadable.
        val live = (if (json != null) {
            try {
                unfinished(JSONObject(json))
            } catch (e: Throwable) {
                null
            }
        } else {
            null
        }) ?: Swaps.unfinishedOnDisk(this)
        // Nothing running and nothing kept open: the service is no longer needed.
        if (live == 0 && !Swaps.keptOpenOnDisk(this)) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // A zero here means offers are kept open.
        val title = when {
            live == 1 -> "Finishing your swap"
            live > 1 -> "Finishing $live swaps"
            else -> "Your offers are open"
        }
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.notify(NOTIFICATION_ID, notification(title))
        try {
            worker.schedule(::tick, if (live > 0) 5L else 30L, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            // Rejected once the worker has been shut down: nothing left to do.
        }
    }

    override fun onDestroy() {
        // Cancels the pending tick; later schedule calls are rejected.
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun notification(text: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Swaps", NotificationManager.IMPORTANCE_LOW)
        )
        // FLAG_IMMUTABLE is required from Android 12 on.
        val open = PendingIntent.getActivity(
            this,
            2,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("Plata")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "swap"
        /**
         * startForeground and notify share this id, so each update replaces the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 3
    }
}

/** Counts the swaps in a tick answer that are not marked finished. */
@Throws(org.json.JSONException::class)
fun unfinished(tick: JSONObject): Int {
    // A missing "swaps" array counts as zero.
    val list = tick.optJSONArray("swaps") ?: return 0
    var n = 0
    for (i in 0 until list.length()) {
        val s = list.getJSONObject(i)
        // An entry without "finished" counts as finished.
        if (!s.optBoolean("finished", true)) n += 1
    }
    return n
}
