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
import java.util.concurrent.TimeUnit

/**
 * A foreground service that takes one [step] after another on its own thread, each saying how long
 * to wait before the next, until a step returns null: JoinService and EarnService. Its notification
 * ([id] on [channel], named [channelName]) opens Earn.
 */
abstract class StepService(private val id: Int, private val channel: String, private val channelName: String) : Service() {
    private var started = false
    private val worker = Executors.newSingleThreadScheduledExecutor()

    /** One step; how long to wait before the next one, or null to stop. */
    protected abstract fun step(): Long?

    /** Answers a start: the service in front with [text], and the one chain of steps running. */
    protected fun startSteps(text: String) {
        val n = notification(text)
        // Each startForegroundService call must be answered by startForeground, so this runs on
        // every start. Android 14 and later also need a service type.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else
            @Suppress("DEPRECATION") startForeground(id, n)
        // Repeated starts reuse the one running chain of ticks. Without this guard, each start
        // would add another chain.
        if (!started) {
            started = true
            worker.schedule({ tick() }, 0, TimeUnit.SECONDS)
        }
    }

    private fun tick() {
        // Any error in a step becomes a retry after RETRY_MS, 15 seconds.
        val next = try { step() } catch (t: Throwable) { (RETRY_MS) }
        if (next == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            // After onDestroy the executor rejects new tasks, which ends the chain.
            try { worker.schedule({ tick() }, next, TimeUnit.MILLISECONDS) }
            catch (t: Throwable) { /* service is shutting down */ }
        }
    }

    /**
     * This uses the same ID as the foreground notification, so it replaces that notification's
     * text.
     */
    protected fun show(text: String) =
        getSystemService(NotificationManager::class.java)?.notify(id, notification(text))

    private fun notification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(
            channel, channelName, NotificationManager.IMPORTANCE_LOW))
        val open = Intent(this, MainActivity::class.java)
            .putExtra("org.telnotix.wallet.OPEN_EARN", true)
        val pending = PendingIntent.getActivity(this, id, open,
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, channel)
            .setContentTitle("Plata")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val RETRY_MS = 15_000L
    }
}
