package org.telnotix.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telnotix.plainNetworkReason

class WalletViewModel(internal val app: Application) : AndroidViewModel(app) {
    internal var requestSentAt: Long? = null
    private var testVouchedAt = 0L
    internal val epochClock = EpochClock(Network.isTest())
    private val maker: Maker
    var earnEpoch = 0L
        private set
    internal var networkTip = 0L

    suspend fun refreshEarn() {
        // On the test network the offline shortcut is skipped and the ledger is always asked.
        if (!Network.isTest()) {
            val net = Network.hasNetwork(app)
            if (!net) {
                // Offline: show only what is kept on the phone.
                val plan = withContext(Dispatchers.IO) { earnPlan() }
                val saved = withContext(Dispatchers.IO) { earnSaved(this@WalletViewModel) }
                earn = earn.copy(
                    planReady = plan != null,
                    founderCode = saved ?: earn.founderCode)
                return
            }
        }
        if (!earn.confirmed) earn = earn.copy(torPercent = Network.torPercent()) // only before connecting
        refreshPartner()
        val b = withContext(Dispatchers.IO) { earnBalance(this@WalletViewModel) }
        // Feed the ledger's epoch to the epoch clock.
        val now = System.currentTimeMillis()
        run {
            if (b != null) {
                epochClock.observe(b.epoch, now)
                this.earnEpoch = b.epoch
            }
        }
        // No vouches can mean two things: the request is still working its way
        // through the partner and the network vouch, or it came back refused.
        // We do not know which, so say "on its way" for three minutes and then
        // fall back to what the ledger shows.
        val sentAt = requestSentAt
        val stage: SeatStage = if (b == null) {
            // With no ledger answer, the last known stage is kept rather than reset.
            earn.stage.takeIf { it != SeatStage.Unknown } ?: SeatStage.Unknown
        } else if (b.seat == null && b.vouches == null && sentAt != null && now - sentAt < 180_000) {
            SeatStage.Waiting(0, vouchesNeeded)
        } else if (b.seat != null && b.seatKey != null &&
            b.seatKey == withContext(Dispatchers.IO) { Earn.seatKey(app) }) {
            // The seat on the ledger carries this phone's key.
            SeatStage.Seated(b.seat!!)
        } else if (b.seat != null) {
            SeatStage.SeatedElsewhere(b.seat!!)
        } else if (b.vouches != null) {
            SeatStage.Waiting(b.vouches!!.toInt(), vouchesNeeded)
        } else {
            SeatStage.NotAsked
        }
        // On the test network, vouch for a waiting request at most every 30 seconds.
        if (Network.isTest() && stage is SeatStage.Waiting &&
            System.currentTimeMillis() - testVouchedAt > 30_000) {
            testVouchedAt = System.currentTimeMillis()
            // Copies the current address so the IO block vouches for the same address this refresh
            // used.
            val address = address
            withContext(Dispatchers.IO) { testVouch(address, stage) }
        }
        if (b != null) {
            // Remember the stage for this address.
            Earn.saveStage(app, address, stage)
            earn = earn.copy(confirmed = true)
        }
        // The request is resolved once the person actually has on-chain standing.
        if (b != null && (b.vouches != null || b.seat != null)) requestSentAt = null
        val vouched = stage is SeatStage.Waiting && stage.vouches > 0
        if (vouched && !earn.ask.vouched)
            earn = earn.copy(ask = earn.ask.copy(vouched = true))

        // If a request was sent but the ledger shows nothing AND we have no queued task,
        // drop the flag — the send was never recorded, tell them honestly.
        val task = withContext(Dispatchers.IO) { earnTask(this@WalletViewModel) }
        // Only clear requestSentAt when there are definitively no vouches AND no active task.
        if (b != null && sentAt != null && stage == SeatStage.NotAsked && (task == null || !task.active)) {
            requestSentAt = null
            earn = earn.copy(status = "Request not recorded. Tap Send my request again.")
        }
        earn = earn.copy(joinTask = task)
        if (task?.active == true) earn = earn.copy(torPercent = Network.torPercent())

        // The daemon's status.
        val s = withContext(Dispatchers.IO) { earnStatus(this@WalletViewModel) }
        // The live fields count only while status.json was written in the last 30 seconds.
        val fresh = s != null && now - File(Earn.seatDir(app), "status.json").lastModified() < 30_000
        val live = if (s != null && fresh) s else null

        val facts = EarnFacts(
            requestSentAt = requestSentAt,
            hasOnChainStanding = b != null && (b.vouches != null || b.seat != null),
            vouches = (b?.vouches ?: 0L).toInt(),
            vouchesRequired = vouchesNeeded,
            walletSeat = b?.seat,
            phoneSeat = s?.takeIf { it.has("seat") && !it.isNull("seat") }?.optLong("seat"),
            relayUp = (live?.optInt("connected_relays") ?: 0) > 0,
            phoneHeight = s?.optLong("finalised") ?: 0,
            networkHeight = run {
                // Keeps the tip from going backwards: the larger of the ledger height, the last
                // tip and the last shown height. With a tip of 500 and no ledger answer (height
                // 0), it stays 500.
                networkTip = maxOf(Math.max(b?.height ?: 0L, networkTip), earn.facts.networkHeight); networkTip
            },
            serving = live?.optBoolean("serving") == true,
            earnedUnits = s?.optLong("earned") ?: 0,
            testMode = Network.isTest(),
            nextPaySeconds = epochClock.nextInMs(now),
            now = now,
        )
        // Going by its uses below, first means the screen is off and second means that state is
        // known.
        val bg = backgroundState()
        val tor = withContext(Dispatchers.IO) { earnTor() }
        val startError = withContext(Dispatchers.IO) { earnProblem() }
        val details = earnDetails(EarnDetailFacts(
            version = "1.56",
            walletSeat = b?.seat,
            phoneSeat = facts.phoneSeat,
            statusFresh = fresh,
            available = live?.optBoolean("available") == true,
            catchingUp = live?.optBoolean("catching_up") == true,
            phoneHeight = facts.phoneHeight,
            networkHeight = facts.networkHeight,
            relaysUp = live?.optInt("connected_relays") ?: 0,
            torStatus = tor?.first,
            torReason = tor?.second?.let(::plainNetworkReason),
            offeredFor = live?.optLong("offered_for") ?: 0,
            offerRecorded = live?.optBoolean("offer_recorded") == true,
            serving = facts.serving,
            startError = startError,
            pauses = s?.optInt("pauses") ?: 0,
            longestPauseMs = s?.optLong("longest_pause_ms") ?: 0,
            screenKnown = bg.second,
            screenOff = bg.first,
        ))
        // Reads the raw status even when it is stale, so old pauses still count.
        val pausedOften = pausedOften(s?.optInt("pauses") ?: 0, s?.optLong("longest_pause_ms") ?: 0)
        // Show the maker guide when it was asked for, when the phone pauses often,
        // or while the maker choice has not been made yet.
        val maker = this.maker
        val guide = earn.makerGuide ||
            pausedOften ||
            (this.maker != Maker.Other && !Earn.makerDone(app))
        earn = earn.copy(facts = facts, details = details,
            screenOff = bg.first, backgroundKnown = bg.second,
            notApproved = !PartnerNotices.allowed(app),
            makerGuide = guide,
            maker = maker,
            pausedOften = pausedOften)

        // Seated on this phone or elsewhere: refresh the strength as well.
        if (stage is SeatStage.Seated || stage is SeatStage.SeatedElsewhere)
            refreshStrength(now)

        // The stage is set last, after refreshStrength. A missing balance or earned figure keeps
        // the previous value.
        earn = earn.copy(stage = stage,
            balanceUnits = b?.units ?: earn.balanceUnits,
            settings = Earn.settings(app),
            terms = Earn.line(app),
            earnedUnits = s?.optLong("earned") ?: earn.earnedUnits,
            monthlyMb = Earn.mobileBytesToday(app) / 1_000_000,
            mbPerHour = Earn.mbPerHour(app),
            meeting = Earn.meetingPoint(app))
    }
}
