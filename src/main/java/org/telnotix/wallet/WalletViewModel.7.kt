package org.telnotix.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.telnotix.Balance

class WalletViewModel(application: Application) : AndroidViewModel(application) {

    private var earnEpoch = 0L
    private var networkTip = 0L
    private var pending: Pending? = null
    private val app: Application = application
    private val epochClock = EpochClock()

    /**
     * Fills the home state from the balance and the rows kept on this device,
     * wherever it has no values yet.
     */
    suspend fun showKept(address: String) {
        val seen = LastSeen.read(app, address)
        val kept = withContext(Dispatchers.IO) { showKeptRows(address) }
        // Fills only fields that are still null, so fresher values are never overwritten.
        // bondUnits comes from the kept record only when units does too, so the two always come
        // from the same record.
        home = home.copy(
            units = home.units ?: seen?.units,
            bondUnits = if (home.units == null && seen != null) seen.bondUnits else home.bondUnits,
            seenAt = home.seenAt ?: seen?.seenAt,
            // Kept rows, newest first.
            recent = home.recent ?: kept?.sortedByDescending { it.at }
        )
    }

    /** Looks online until a read proves otherwise, or no internet on the whole phone. */
    val offline: Boolean
        get() = (home.tried && !home.online) || !NetworkFollow.internet

    /**
     * Reads the balance and updates the home and earn states from it, then the
     * recent rows, the partner state, the offline measures and the connection log.
     */
    suspend fun refresh() {
        // Captured before the read, because the update below sets tried and online and would
        // change offline. backOnline runs only on an offline-to-online change.
        val wasOffline = offline

        val result: Balance? = withContext(Dispatchers.IO) { refreshBalance() }

        // Feed the epoch clock with the epoch the balance read returned.
        if (result != null) {
            epochClock.observe(result.epoch, System.currentTimeMillis())
            earnEpoch = result.epoch
        }
        // Clear the pending operation once the balance shows it, or once it has waited too long.
        pending?.let { p ->
            var cleared = false
            if (result != null) {
                // The balance has moved by the pending amount: the operation landed.
                val landed = when {
                    // A negative delta lands when the balance drops at least that far. From 1000
                    // with delta -300, that means 700 or less. A positive delta needs the balance
                    // to rise at least that far.
                    p.delta < 0 -> result.units <= p.from + p.delta
                    else -> result.units >= p.from + p.delta
                }
                if (landed) {
                    pending = null
                    cleared = true
                }
            }
            // Checked even when the read failed, so a pending operation never outlives 90 000 ms
            // since it started, online or not.
            if (!cleared && System.currentTimeMillis() - p.at > 90_000) {
                pending = null
                setToast("Not confirmed after 90 s. It may still go through: check My activity before trying again.")
            }
        }
        refreshRecent(result)

        // A seat that is no longer active but was vouched for: forget that this address was a partner.
        val offWatch = home.seat?.let { !it.active && it.vouchedBy.isNotEmpty() } == true
        if (offWatch) Earn.forgetPartner(app, address)
        home = if (result != null) {
            // A result that has a seat still does not save the partner when offWatch forgot it
            // just above.
            if (result.seat != null && !offWatch) Earn.savePartner(app, address)
            val now = System.currentTimeMillis()
            LastSeen.save(
                app, address,
                SeenBalance(result.units, result.bondUnits, result.nonce, now)
            )
            home.copy(
                units = result.units, online = true, bondUnits = result.bondUnits,
                awaiting = pending?.text,
                partner = (result.seat != null && !offWatch) ||
                    Earn.wasPartner(app, address),
                seenAt = now, tried = true
            )
        } else home.copy(
            online = false,
            awaiting = pending?.text,
            partner = home.partner || Earn.wasPartner(app, address),
            tried = true
        )
        if (wasOffline && result != null) backOnline()

        earn = earn.copy(watchOffline = offline)

        // Keep the highest chain height seen.
        if (result != null) {
            // Never lowers the tip, so a read with a lower height does not move it back.
            networkTip = maxOf(networkTip, result.height)
        }

        refreshPartner()
        // Offline measures count as measured only when the read succeeded and the phone reports
        // internet.
        val netMeasured = result != null && NetworkFollow.internet
        refreshOffline(netMeasured)
        if (home.connection != null) readConnection()
    }

    /** Reads the partner state and the earning box into the home and earn states. */
    suspend fun refreshPartner() {
        // No address, nothing to read.
        if (address.isEmpty()) return
        val settings = Earn.settings(app)
        // Earning applies to a known partner, a seat, or earning switched on.
        val earning = home.partner || home.seat != null || settings.on
        val files = Admin.seatStatusFiles(app)
        val now = System.currentTimeMillis()
        val read: PartnerBox? = withContext(Dispatchers.IO) {
            partnerBox(files, now)
        }?.let {
            // A partner or a seated address is no longer waiting to join: it waits for its turn.
            if (it == PartnerBox.WaitingToJoin && (home.partner || home.seat != null)) {
                PartnerBox.WaitingForTurn
            } else it
        }
        val autoOn = settings.on && !backgroundState().first
        val today = Earn.line(app)
        val started = Admin.startedAt(app)
        val daily = earningBox(earning, false, Admin.earningOn(app),
            startPhase(read, started, now), today,
            Earn.lastStage(app, address) is SeatStage.SeatedElsewhere,
            NetworkFollow.internet)
        val since = withContext(Dispatchers.IO) {
            refreshPartnerSince(files, daily, now, started)
        }
        home = home.copy(partnerStatus = daily, partnerSince = since,
            autoEarn = autoOn, internet = NetworkFollow.internet, keeperLine = today)
        // Earn mirrors the same reads: the two screens must not contradict each other.
        earn = earn.copy(partnerStatus = daily, partnerSince = since,
            autoEarn = autoOn, keeperLine = today)
    }

    /**
     * The app came back online. Retry what had fallen behind only when the
     * screen is still there; if it was left behind, leave it behind.
     */
    private fun backOnline() {
        when (screen) {
            Screen.Explorer -> {
                if (explorer.error != null) openExplorer()
            }
            // backOnline is not suspending, so the earn retry runs in its own coroutine.
            Screen.Earn -> viewModelScope.launch { backOnlineEarn() }
            else -> {}
        }
        if (swap.offline) {
            swap = swap.copy(offline = false)
        }
    }

    fun toggleConnection() {
        if (home.connection != null) {
            home = home.copy(connection = null, connectionNote = null)
            return
        }
        // An empty log marks the view as open at once. readConnection relies on this non-null
        // value to know it is still wanted.
        home = home.copy(
            connection = ConnectionLog(emptyList(), null, 0L, null, 0L, 0, 0L, 0L, emptyList()),
            connectionNote = "Reading the log..."
        )
        viewModelScope.launch { readConnection() }
    }

    suspend fun readConnection() {
        val log = withContext(Dispatchers.IO) { readConnectionLog() }
        // The log was closed while it was being read.
        if (home.connection == null) return
        home = if (log != null) home.copy(
            connection = log,
            connectionNote = home.connectionNote?.takeIf { it != "Reading the log..." }
        ) else {
            home.copy(connectionNote = "The log could not be read.")
        }
    }

    /** The connection report as text, with the current earning row. */
    fun connectionText(): String? {
        val log = home.connection ?: return null
        val row = earningRow(home, System.currentTimeMillis())?.first
        val lines = connectionReport(log, "1.56", row, home.internet)
        return lines
    }

    fun connectionCopied(text: String) {
        // Counts a trailing newline as one more, empty line: "a\nb\n" gives 3.
        val lines = text.lines().size
        home = home.copy(connectionNote = "Copied: $lines lines. Paste it in the chat.")
    }
}
