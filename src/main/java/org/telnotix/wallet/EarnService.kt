package org.telnotix.wallet

import android.content.Intent
import android.os.BatteryManager
import org.json.JSONObject
import org.telnotix.PlataNode

// Runs the seat's node in the background while earning is switched on, and stops it and itself
// once earning is switched off.
class EarnService : StepService(5, "earn", "Earning") {
    @Volatile private var node: PlataNode? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CrashReport.install(this)
        // Each start is answered in front, also the one that switches earning off; repeated starts
        // reuse the one running chain of steps, and the next step reads the settings.
        startSteps(Earn.line(this))
        alive = true
        return START_STICKY
    }

    // Keeps the node running and offered only while nothing blocks earning. Returns how long to
    // wait before the next step, or null once earning is off and the node is stopped.
    override fun step(): Long? {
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

    override fun onDestroy() {
        super.onDestroy()
        node?.stop()
        node = null
        alive = false
    }

    companion object {
        private const val EVERY_MS = 5_000L

        /** Whether the service is running in this process; the keep-alive alarm reads it. */
        @Volatile var alive = false
            private set
    }
}
