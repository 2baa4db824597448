package org.telnotix.wallet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import org.json.JSONObject
import org.telnotix.PlataNode
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// Runs the seat's node in the background while earning is switched on, and stops it and itself
// once earning is switched off.
class EarnService : Service() {
    private var started = false
    private val worker = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var node: PlataNode? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CrashReport.install(this)
        val n = notification(Earn.line(this))
        // Each startForegroundService call must be answered by startForeground, also the one
        // that switches earning off. Android 14 and later also need a service type.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else
            @Suppress("DEPRECATION") startForeground(ID, n)
        alive = true
        // Repeated starts reuse the one running chain of ticks; the next tick reads the settings.
        if (!started) {
            started = true
            worker.schedule({ tick() }, 0, TimeUnit.SECONDS)
        }
        return START_STICKY
    }

    private fun tick() {
        // Any error in a step becomes a retry after RETRY_MS.
        val next = try { step() } catch (t: Throwable) { RETRY_MS }
        if (next == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            // After onDestroy the executor rejects new tasks, which ends the chain.
            try { worker.schedule({ tick() }, next, TimeUnit.MILLISECONDS) }
            catch (t: Throwable) { /* service is shutting down */ }
        }
    }

    // Keeps the node running and offered only while nothing blocks earning. Returns how long to
    // wait before the next step, or null once earning is off and the node is stopped.
    private fun step(): Long? {
        val block = earnBlock(Earn.settings(this), conditions())
        if (block == EarnBlock.Off) {
            node?.stop()
            node = null
            Earn.saveStarted(this, null)
            Earn.saveLine(this, earnLine(block, serving = false))
            return null
        }
        val running = node ?: PlataNode.start(Earn.seatDir(this).path, Earn.relays(this))?.also {
            node = it
            Earn.saveStarted(this, System.currentTimeMillis())
        } ?: return RETRY_MS
        running.setAvailable(block == EarnBlock.None)
        val status = running.statusJson()?.let { runCatching { JSONObject(it) }.getOrNull() }
        val line = earnLine(
            block,
            serving = status?.optBoolean("serving") == true,
            catchingUp = status?.optBoolean("catching_up") == true,
            seated = status != null && status.has("seat") && !status.isNull("seat"),
        )
        Earn.saveLine(this, line)
        Earn.saveMeetingPoint(this, running.isMeetingPoint())
        // The keep-alive alarm brings the service back if the phone closes it.
        KeepAlive.beat(this)
        KeepAlive.arm(this, EarnRestart::class.java)
        show(line)
        return EVERY_MS
    }

    // The network and power conditions the earning rules look at.
    private fun conditions(): PhoneConditions {
        val battery = getSystemService(BatteryManager::class.java)
        return PhoneConditions(
            online = NetworkFollow.internet,
            wifi = AppUpdates.unmetered(this),
            charging = battery?.isCharging ?: true,
            mobileBytesToday = Earn.mobileBytesToday(this),
            batteryPercent = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                ?.takeIf { it in 0..100 } ?: 100,
        )
    }

    /**
     * This uses the same ID as the foreground notification, so it replaces that notification's
     * text.
     */
    private fun show(text: String) =
        getSystemService(NotificationManager::class.java)?.notify(ID, notification(text))

    private fun notification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(
            CHANNEL, "Earning", NotificationManager.IMPORTANCE_LOW))
        val open = Intent(this, MainActivity::class.java)
            .putExtra("org.telnotix.wallet.OPEN_EARN", true)
        val pending = PendingIntent.getActivity(this, ID, open,
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("Plata")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        worker.shutdownNow()
        node?.stop()
        node = null
        alive = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ID = 5
        private const val CHANNEL = "earn"
        private const val EVERY_MS = 5_000L
        private const val RETRY_MS = 15_000L

        /** Whether the service is running in this process; the keep-alive alarm reads it. */
        @Volatile var alive = false
            private set
    }
}
