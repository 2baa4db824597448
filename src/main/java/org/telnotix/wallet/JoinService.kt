/*
 * Drives an access request through repeated steps until it is kept, fails or needs nothing more.
 * Each step reads the stored task, asks joinNext what to do given the private connection's
 * progress, the test flag, any wallet answer and the time, then acts and returns a delay in
 * milliseconds or null to stop. The task record on disk is the shared state: step and sendNote
 * stamp times or a failure reason into it. The companion start launches the service only while
 * that record is active, meaning neither keptAt nor failed is set.
 */
package org.telnotix.wallet

import android.content.Context
import android.content.Intent
import org.telnotix.PlataWallet
import org.telnotix.lastNetworkError
import java.io.File

// Sends the access request in the background, over the private network, without keeping the screen open.
class JoinService : StepService(4, "join", "Sending a request") {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CrashReport.install(this)
        startSteps("Sending your request")
        // START_STICKY asks the system to recreate the service if it is killed, so the steps
        // resume.
        return START_STICKY
    }

    // Runs one decision of the join flow. Returns how long to wait before the next one, or null to stop.
    override fun step(): Long? {
        val dir = filesDir
        val relays = Network.relays(this)
        // Lazy, so the wallet is built only when a branch uses it, and once per step at most.
        val wallet by lazy {
            PlataWallet(File(dir, "wallet.json").path, Network.genesis(this).path, relays)
        }
        // Kept outside both loops, so after a null balance joinNext still learns the wallet was
        // asked, though no answer exists.
        var ask = false
        while (true) {
            var answer: JoinAnswer? = null
            while (true) {
                val task = JoinTasks.read(dir)
                val now = System.currentTimeMillis()
                when (val action = joinNext(task, Network.torPercent(), Network.isTest, answer, ask, now)) {
                    JoinStep.Stop -> return null
                    JoinStep.GiveUp -> {
                        JoinTasks.update(dir) { it.copy(failed = "Not sent after 24 hours.") }
                        JoinNotices.post(this, JoinNotices.NOT_SENT, "Your request was not sent",
                            "Tap to try again. Your details are kept.")
                        return null
                    }
                    is JoinStep.Connecting -> {
                        show("Sending your request. Private connection ${action.percent}%. You can close Plata.")
                        return 3_000
                    }
                    JoinStep.Ask -> {
                        show("Sending your request privately...")
                        val balance = wallet.balance()
                        ask = true
                        // No answer: decide again without one.
                        if (balance == null) break
                        // First flag is true if vouches or seat is set, second only for a seat:
                        // vouches without seat gives (true, false), a seat gives (true, true).
                        answer = JoinAnswer(balance.vouches != null || balance.seat != null, balance.seat != null)
                    }
                    is JoinStep.Wait -> return action.ms
                    JoinStep.Finish -> {
                        // Keeps an earlier keptAt; otherwise stamps now, which makes the task
                        // inactive.
                        JoinTasks.update(dir) { it.copy(keptAt = it.keptAt ?: now) }
                        return null
                    }
                    JoinStep.SendJoin -> {
                        val result = wallet.join(Earn.seatDir(this).path)
                        // Only Sent records joinSentAt; every result still rechecks in 5 seconds.
                        if (result == PlataWallet.SendResult.Sent) {
                            JoinTasks.update(dir) { it.copy(joinSentAt = now) }
                            // Switch on Earn and start it now.
                            Earn.save(this, Earn.settings(this).copy(on = true))
                            // Earn is already saved as on, so a failed start is ignored.
                            try { Earn.start(this) } catch (_: Throwable) {}
                        }
                        return 5_000
                    }
                    JoinStep.SendNote -> return sendNote(wallet)
                }
            }
        }
    }

    // Sends the access request to the founder. Returns when to retry, or null to stop.
    private fun sendNote(wallet: PlataWallet): Long? {
        val dir = filesDir
        val ask = AskFile.read(dir)
        val relay = Network.founderRelay(this)
        // Without a founder relay nothing is recorded and the send is retried later.
        if (relay == null) return RETRY_MS
        // Record the attempt before sending.
        JoinTasks.update(dir) { it.copy(noteSentAt = System.currentTimeMillis()) }
        return when (wallet.sendJoinNote(relay, ask.name.trim(), ask.contact.trim(), ask.text.trim(), null)) {
            PlataWallet.NoteResult.Kept -> {
                val now = System.currentTimeMillis()
                JoinTasks.update(dir) { it.copy(keptAt = now) }
                // The ask file gets the same time as the task.
                AskFile.write(dir, ask.copy(keptAtMs = now))
                JoinNotices.post(this, JoinNotices.RECEIVED, "The founder received your request",
                    "Next: 3 vouches. You will be told.")
                null
            }
            PlataWallet.NoteResult.Invalid -> {
                // The note was not accepted: record why and stop.
                val why = try { lastNetworkError() } catch (t: Throwable) { null }
                // Setting failed ends the task; if no network error is available, a generic hint
                // is stored.
                JoinTasks.update(dir) { it.copy(failed = "Not accepted: ${why ?: "check the name and number"}.") }
                JoinNotices.post(this, JoinNotices.NOT_SENT, "Your request was not sent",
                    "Tap to check your details and try again.")
                null
            }
            else -> 10_000L
        }
    }

    companion object {
        // Starts the service if there is an unfinished request. Safe to call anytime.
        fun start(c: Context) {
            val task = JoinTasks.read(c.filesDir)
            // A missing, kept or failed task starts nothing.
            if (task == null || !task.active) return
            // Any exception from starting the service is swallowed.
            try { c.startForegroundService(Intent(c, JoinService::class.java)) } catch (_: Throwable) {}
        }
    }
}
