package org.telnotix.wallet

import android.app.Application
import android.os.PowerManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.telnotix.PlataNode
import org.telnotix.PlataWallet

// This file shows part 4 of 10 of the WalletViewModel class. This part covers seat strength
// refresh, joining, founder code, checkpoints, moving, and the permission and notification answers.
// Members used here but declared in other parts:
//   private fun getGenesisJson(): JSONObject?
//   var earn: EarnState
//   val address: String
//   fun openEarn()
//   suspend fun refreshOffer(info: SeatInfo, epoch: Long)
class WalletViewModel(application: Application) : AndroidViewModel(application) {

    var earnEpoch = 0L

    /// 0 makes the next poll ask the node right away.
    private var strengthAt = 0L

    private val app: Application = application

    // Assigned where the class is constructed.
    private val maker: Maker

    /// How fast a fresh seat climbs, from the genesis file.
    private fun strengthRule(): StrengthRule {
        val r = getGenesisJson()?.optJSONObject("seat_rules")
        val base = StrengthRule()
        // Each field falls back to the StrengthRule() default when the genesis file or seat_rules
        // is missing.
        return StrengthRule(
            r?.optInt("start_weight", base.startWeight) ?: base.startWeight,
            r?.optLong("ramp_epochs", base.rampEpochs) ?: base.rampEpochs,
            10 * 60_000L,
        )
    }

    suspend fun refreshStrength(now: Long) {
        // At most one node query per minute. For example, with strengthAt 100_000 and now 130_000
        // the gap is 30_000, so this returns.
        if (now - strengthAt < 60_000L) return
        // Stamped before the query, so a missing or inactive seat still waits a full minute before
        // the next try.
        strengthAt = now
        val me = address
        // Runs on the IO dispatcher; a null seat leaves earn unchanged.
        val info = withContext(Dispatchers.IO) { PlataNode.seat(Earn.seatDir(app).path, me) } ?: return
        if (!info.active) return
        refreshOffer(info, earnEpoch)
        val strength = SeatStrength(info.weight, info.ageWeight)
        val line = withContext(Dispatchers.IO) { Earn.strengthHistory(app, strength, now) }
        earn = earn.copy(
            strength = strength, strengthLine = line.map { it.second },
            rule = strengthRule(), epochs = info.earnedUnits,
        )
        Earn.saveSeat(app, me, strength, info.earnedUnits)
    }

    fun seatResult(result: PlataWallet.SendResult, ok: String): String =
        when (result) {
            PlataWallet.SendResult.Sent -> ok
            PlataWallet.SendResult.NotEnough -> "Not enough PLATA (fee included)."
            PlataWallet.SendResult.InvalidAddress -> "That code is not valid."
            PlataWallet.SendResult.Offline -> "No connection. Nothing was sent."
        }

    // --- Joining ---

    /// Start the join. The slow work runs in JoinService, which reports
    /// its progress back through the join task.
    fun join() {
        // A join that is already running is not started twice.
        if (earn.joinTask?.active == true) return
        // A problem with the ask blocks joining, except on the test network.
        if (!Network.isTest && askProblem(earn.ask) != null) return
        // Both the ask and the task are written to files before JoinService starts.
        AskFile.write(app.filesDir, earn.ask)
        val task = JoinTask(System.currentTimeMillis())
        JoinTasks.write(app.filesDir, task)
        earn = earn.copy(joinTask = task, torPercent = Network.torPercent(), otherWays = false, status = null)
        JoinService.start(app)
    }

    /// Show or hide the other ways to join.
    fun toggleOtherWays() {
        earn = earn.copy(otherWays = !earn.otherWays)
    }

    fun makeFounderCode() {
        // busy is set before the launch, so a second tap returns at once.
        if (earn.busy) return
        earn = earn.copy(busy = true, status = null)
        viewModelScope.launch { makeFounderCodeTask() }
    }

    fun founderCodeCopied(copied: Boolean) {
        earn = earn.copy(copied = copied)
    }

    fun showCheckpoint() {
        viewModelScope.launch { showCheckpointTask() }
    }

    fun hideCheckpoint() {
        earn = earn.copy(checkpoint = null)
    }

    fun useCheckpoint(text: String) {
        val ok = PlataNode.useCheckpoint(Earn.seatDir(app).path, text)
        earn = earn.copy(
            status = if (ok) "Starting point saved." else "That code is not a checkpoint.",
        )
    }

    fun moveHere() {
        if (earn.busy) return
        earn = earn.copy(busy = true, status = "Moving: a few seconds...")
        viewModelScope.launch { moveHereTask() }
    }

    fun setMobileData(on: Boolean) {
        if (on) {
            earn = earn.copy(confirmMobile = true)
        } else {
            // Turning off saves at once; turning on only asks for confirmation first.
            saveEarn(earn.settings.copy(mobileData = false))
        }
    }

    fun setBattery(on: Boolean) {
        if (on) {
            earn = earn.copy(confirmBattery = true)
        } else {
            saveEarn(earn.settings.copy(allowBattery = false))
        }
    }

    fun confirmBattery(yes: Boolean) {
        // Cleared on either answer, so the question closes on yes or no.
        earn = earn.copy(confirmBattery = false)
        // Saying no stays off. Saying yes means: earn with the screen off.
        if (yes) saveEarn(earn.settings.copy(allowBattery = true))
    }

    fun confirmMobileData(yes: Boolean) {
        // Cleared on either answer, so the question closes on yes or no.
        earn = earn.copy(confirmMobile = false)
        // Saying no stays off. Saying yes means: earn on any network.
        if (yes) saveEarn(earn.settings.copy(mobileData = true))
    }

    private fun backgroundState(): Pair<Boolean, Boolean> {
        // Without a PowerManager, this counts as allowed with no power saving.
        val power = app.getSystemService(PowerManager::class.java) ?: return true to false
        return power.isIgnoringBatteryOptimizations(app.packageName) to power.isPowerSaveMode
    }

    fun showMakerGuide() {
        earn = earn.copy(makerGuide = true, makerOpened = null)
        openEarn()
    }

    /// The ladder's step, from what opened: a real screen is on their
    /// screen now; no such screen is a false report, said out loud.
    fun makerOpened(opened: String?) {
        // Null means no page opened; "app" means this app's own settings page.
        val next = when (opened) {
            null -> "This phone has no such page. Nothing changed."
            "app" -> "Opened Plata's settings. Look for Battery."
            else -> "Opened ${maker.label}'s settings. Done there? Tap Done."
        }
        earn = earn.copy(makerOpened = next)
    }

    /// The checklist was done by hand: remember it, stop asking.
    fun makerDone() {
        Earn.saveMakerDone(app)
        earn = earn.copy(makerGuide = false, makerOpened = null)
    }

    /// Answered the notification ask (or will not).
    fun notificationsAnswered(asked: Boolean = false) {
        val on = PartnerNotices.allowed(app)
        earn = earn.copy(
            choosingMaker = !on,
            notificationsMessage = when {
                // Without an ask, the earlier message is kept.
                !asked -> earn.notificationsMessage
                on -> "Done: Plata tells you about payouts, pauses and updates."
                else -> "Still off. Turn on notifications for Plata in the settings."
            },
        )
    }

    /// Returned from the settings page: settle from what the system says
    /// now, not from guesswork.
    fun backgroundAnswered() {
        val (on, saver) = backgroundState()
        earn = earn.copy(
            allowBattery = on,
            batterySaver = saver,
            backgroundMessage = when {
                // Order matters: the fully-on case must be tested before the plain on case.
                on && !saver -> "Done: earns with the screen off."
                on -> "Allowed. Battery saving can still pause it."
                else -> "Nothing changed."
            },
        )
    }

    fun saveEarn(s: EarnSettings) {
        // Read before saving, so a switch between on and off can be detected.
        val wasOn = earn.settings.on
        Earn.save(app, s)
        earn = earn.copy(settings = s)
        if (s.on != wasOn) {
            earn = earn.copy(
                line = if (s.on) "Starting..." else "Stopping...",
            )
            Earn.saveLine(app, earn.line)
        }
        // Runs when either the old or new setting is on, so turning off also calls Earn.start;
        // only off to off skips it.
        if (s.on || wasOn) Earn.start(app)
    }

    fun openAsk() {
        // keptAtMs is taken before the ask is reloaded from file, then put back on the reloaded
        // copy.
        val kept = earn.ask.keptAtMs
        earn = earn.copy(
            ask = shownAsk(AskFile.read(app.filesDir), earn.joinTask).copy(
                guideShown = true, keptAtMs = kept,
            ),
        )
    }

}
