package org.telnotix.wallet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts earning again at boot, on app update, and on a restart request the user allowed, and
 * answers the keep-alive alarm.
 */
class EarnRestart : BroadcastReceiver() {

    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action == "org.telnotix.wallet.KEEP_ALIVE") {
            // Keep-alive alarm: KeepAlive decides whether earning has to be started again.
            KeepAlive.fired(c, EarnRestart::class.java, Earn.settings(c).on, EarnService.alive) { Earn.start(c) }
            // The keep-alive alarm returns early and never resumes JoinService or Swaps.
            return
        }
        // A restart request only counts when the user asked for it.
        val restartDelivered = intent.action == Intent.ACTION_BOOT_COMPLETED
            || intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
            || (intent.action == "org.telnotix.wallet.START_AGAIN" && NewProcess.asked(c))
        if (restartDelivered && Earn.settings(c).on) {
            // A failed start is swallowed so that JoinService and Swaps below still resume.
            runCatching { Earn.start(c) }
        }
        // These resume whether or not earning restarted.
        if (restartDelivered) JoinService.start(c)
        if (restartDelivered) Swaps.keepGoing(c)
    }
}
