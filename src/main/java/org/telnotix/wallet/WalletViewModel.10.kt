package org.telnotix.wallet

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletViewModel(application: Application) : AndroidViewModel(application) {
    val app: Application = getApplication()

    private var findTicker: Job? = null

    // When the last offline sync was started, and whether one is still running.
    internal var offlineSyncedAt: Long = 0L
    internal var offlineSyncing: Boolean = false

    internal var receiver: NearbyReceiver? = null
    private var scanner: NearbyScanner? = null

    var nearbyFind by mutableStateOf(NearbyFindState())

    // Reloads the offline status off the main thread and starts a sync when work is pending or stale.
    internal suspend fun refreshOffline(online: Boolean) {
        val status = withContext(Dispatchers.IO) {
            // A failed or unparsable status read leaves the current state untouched.
            runCatching { parseOfflineStatus(offlinePay.status()) }.getOrNull()
        } ?: return
        offlineStatus = status
        showOffline()
        val now = System.currentTimeMillis()
        // Sync is needed when work is pending, the reserve record is over an hour old by network
        // time (60 * 60_000 = 3,600,000 ms), or the last lag check is over six hours old.
        val trouble =
            status.wanted > 0 || status.stopWanted ||
                status.undelivered > 0 || status.stopped ||
                (status.hasReserve && status.networkNow(now) - status.recordMs > 60 * 60_000L) ||
                now - status.lagAtMs > 6 * 60 * 60_000L
        // Pending work retries every 15 s; otherwise a sync starts at most every 10 minutes.
        val interval = if (status.wanted > 0 || status.stopWanted || status.undelivered > 0) 15_000L else 10 * 60_000L
        if (online && trouble && !offlineSyncing && now - offlineSyncedAt > interval) syncOffline()
    }

    // The home screen's Offline card, straight from the reserve's meters.
    internal fun showOffline() {
        val status = offlineStatus ?: return
        home = home.copy(
            offlineCard = offlineCard(status, canSet = !payingOffline, chosen = home.units ?: 0, now = System.currentTimeMillis()),
            offlineNet = status.incoming - status.outgoing,
        )
    }

    // Starts one background sync of the offline reserve.
    internal fun syncOffline() {
        // Both fields are set before the launch, so a refreshOffline call that lands meanwhile
        // sees a sync in progress and does not start another.
        offlineSyncing = true
        offlineSyncedAt = System.currentTimeMillis()
        viewModelScope.launch { syncOfflineRun(this@WalletViewModel) }
    }

    /// Remembers the chosen amount for the offline reserve.
    fun chooseOffline(units: Long) {
        offlineChosen = units
        offlineManage = offlineManage.copy(chosen = units)
    }

    /// Sets the given amount aside for offline payments in the background.
    fun setAsideOffline(units: Long) {
        viewModelScope.launch { setAsideOfflineRun(this@WalletViewModel, units) }
    }

    fun openOfflineManage() {
        offlineManage = OfflineManageState(chosen = offlineChosen)
        screen = Screen.OfflineManage
    }

    /// The first press asks for confirmation; the second stops offline payments.
    fun stopOffline() {
        if (!offlineManage.confirmStop) {
            offlineManage = offlineManage.copy(confirmStop = true)
            return
        }
        viewModelScope.launch { stopOfflineRun(this@WalletViewModel) }
    }

    // Whether the first-use offline screen was already seen for this address.
    val offlineFirstSeen: Boolean get() = offlinePrefs().getBoolean("first-$address", false)

    fun offlineFirstDone() {
        offlinePrefs().edit().putBoolean("first-$address", true).apply()
    }

    // ======================= Nearby payments =========================================
    //
    // Paying a phone nearby over Bluetooth.

    /// Reads a nearby-pay QR code and opens the pay sheet.
    fun startNearbyPay(qr: String) {
        val trimmed = qr.trim()
        val prefix = trimmed.removePrefix("plata-nearby:")
        // The code must be "plata-nearby:" followed by exactly 64 hex characters, in either case.
        val bytesOk = trimmed.startsWith("plata-nearby:") && prefix.length == 64 && prefix.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        if (!bytesOk) {
            setToast("Not a code for paying nearby. Nothing changed.")
            return
        }
        // Only the scan stops here; the screen is switched to the pay sheet below.
        closeNearbyFind(back = false)
        // Uses the cached status, or loads it once and caches it. If loading fails, the reserve
        // counts as empty.
        val reserve =
            offlineStatus ?: runCatching { parseOfflineStatus(offlinePay.status()) }.getOrNull()
                ?.also { offlineStatus = it }
        nearbyPay = NearbyPayState(
            qr = qr.trim(),
            code = nearbyCode(prefix),
            left = reserve?.left ?: 0,
            notReady = nearbyNotReady(reserve, System.currentTimeMillis()),
        )
        screen = Screen.NearbyPay
    }

    /// Starts scanning for nearby phones.
    fun openNearbyFind() {
        // Stops any earlier scan and ticker so only one scanner runs at a time.
        closeNearbyFind(back = false)
        val now = System.currentTimeMillis()
        val reserve = offlineStatus ?: runCatching { parseOfflineStatus(offlinePay.status()) }.getOrNull()
            ?.also { offlineStatus = it }
        nearbyFind = NearbyFindState(lastHeardMs = now, spokeMs = now, notReady = nearbyNotReady(reserve, now))
        screen = Screen.NearbyFind
        val scanner = NearbyScanner(app)
        val running = scanner.start { prefix, seenAt ->
            viewModelScope.launch { onNearbyPhoneFound(prefix, seenAt) }
        }
        // If the scan fails to start, no scanner is kept and no ticker is launched.
        if (!running) {
            nearbyFind = nearbyFind.copy(
                message = "Bluetooth could not start here. Turn it on, then open this again.",
            )
            return
        }
        this.scanner = scanner
        findTicker = viewModelScope.launch { nearbyFindTicker() }
    }

    /// Stops the scan; with back, also clears the list and returns home.
    fun closeNearbyFind(back: Boolean = true) {
        scanner?.stop()
        scanner = null
        findTicker?.cancel()
        findTicker = null
        if (back) {
            nearbyFind = NearbyFindState()
            screen = Screen.Home
        }
    }

    /// Picking a phone the list marks as gone does nothing.
    fun pickNearby(p: NearbyPhone) {
        // A phone counts as gone against nearbyFind.nowMs, the last tick's time.
        if (nearbyRows(nearbyFind.phones, nearbyFind.nowMs).any { (found, gone) -> found.prefix == p.prefix && gone }) return
        closeNearbyFind(back = false)
        val reserve = offlineStatus ?: runCatching { parseOfflineStatus(offlinePay.status()) }.getOrNull()
            ?.also { offlineStatus = it }
        nearbyPay = NearbyPayState(
            code = p.code,
            prefix = p.prefix,
            amount = p.askedUnits?.let { formatPhoneExact(it).replace(",", "") }.orEmpty(),
            askUnits = p.askedUnits,
            left = reserve?.left ?: 0,
            notReady = nearbyNotReady(reserve, System.currentTimeMillis()),
        )
        screen = Screen.NearbyPay
    }

    // Why the typed amount cannot be paid, or null when it can.
    fun nearbyAmountProblem(): String? {
        // A resend is never blocked by this check.
        if (nearbyPay.resendId != null) return null
        val units = parsePhone(nearbyPay.amount) ?: return "Type an amount first."
        return if (units > nearbyPay.left) cannotPayText("not_enough", nearbyPay.left) else null
    }

    // Sends the nearby payment in the background.
    fun payNearby() {
        // An amount that does not parse is sent as 0.
        val units = parsePhone(nearbyPay.amount) ?: 0L
        val state = nearbyPay
        // A second press while a send is running does nothing.
        if (state.busy) return
        val identifier = state.resendId
        val startedAt = System.currentTimeMillis()
        val phase = arrayOf("Connecting")
        // phase is a one-slot array so this closure and payNearbyRun share one mutable label. The
        // elapsed time shows one decimal, for example 1234 ms gives "1.2 s".
        fun steps(current: StepState, offer: StepState, confirm: StepState, received: StepState, extra: String? = null) =
            nearbyPaySteps(state.code, current, offer, confirm, received, "%.1f s".format((System.currentTimeMillis() - startedAt) / 1000.0), phase[0], identifier != null, extra)
        nearbyPay = state.copy(
            busy = true,
            phone = null,
            steps = steps(StepState.Now, StepState.Later, StepState.Later, StepState.Later),
        )
        // Paying from a QR code takes the prefix from the code; paying a picked phone uses the
        // prefix it advertised.
        val prefix = hexBytes(if (state.qr.isNotEmpty()) state.qr.removePrefix("plata-nearby:") else state.prefix)
        viewModelScope.launch {
            payNearbyRun(identifier, prefix, units, phase, state, startedAt)
        }
    }

    fun closeNearbyPay() {
        nearbyPay = NearbyPayState()
        screen = Screen.Home
    }

    // ======================= Nearby receiving ========================================
    //
    // Getting paid by a nearby phone.

    // Typing a new amount clears the previous error.
    fun receiveAmount(text: String) {
        nearbyReceive = nearbyReceive.copy(amount = text, amountError = null)
    }

    // Opens the receive screen without starting to receive yet.
    fun openReceiveNearby() {
        closeReceiveNearby(back = false)
        screen = Screen.NearbyReceive
    }

    // Checks the typed amount, then starts waiting for a payer.
    fun showReceiveCode() {
        val typed = nearbyReceive.amount.trim()
        val amount = if (typed.isEmpty()) null else parsePhone(typed)
        // An empty amount means no amount is asked. Zero, negative or unreadable amounts are
        // refused.
        if (typed.isNotEmpty() && (amount == null || amount <= 0)) {
            nearbyReceive = nearbyReceive.copy(amountError = amountProblem(typed) ?: "Type an amount, or leave it empty.")
            return
        }
        // Only one receiver runs, so any earlier one is stopped first.
        receiver?.stop()
        receiver = null
        nearbyReceive = nearbyReceive.copy(showing = true, askedUnits = amount, amountError = null)
        viewModelScope.launch {
            waitForReceive(
                asked = amount,
                stepsWaiting = { detail ->
                    listOf(
                        ProgressStep("Waiting for the payer", detail, StepState.Now),
                        ProgressStep("Payment checked", null, StepState.Later),
                        ProgressStep("Received", null, StepState.Later),
                    )
                },
            )
        }
    }

    fun closeReceiveNearby(back: Boolean = true) {
        receiver?.stop()
        receiver = null
        nearbyReceive = NearbyReceiveState()
        if (back) {
            screen = Screen.Home
        }
    }

    // Path of the wallet file inside the app's files directory.
    internal val walletPath: String get() = File(app.filesDir, "wallet.json").path

    // Both lookups run on the IO dispatcher.
    internal suspend fun inviteIn(text: String): InviteFound =
        withContext(Dispatchers.IO) { inviteInLookup(text) }

    internal suspend fun ownCodes(rootFilter: Long? = null): List<MyCode> =
        withContext(Dispatchers.IO) { ownCodesLookup(rootFilter) }

}
