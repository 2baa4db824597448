package org.telnotix.wallet

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.telnotix.Balance

class WalletViewModel(private val app: Application) : AndroidViewModel(app) {

    // When the recent activity was last read. A refresh within two minutes of
    // it is skipped unless the balance moved.
    private var recentAt = 0L

    // The balance nonce and units at the last read, so a balance change
    // refreshes the recent activity at once instead of waiting on the clock.
    private var recentNonce = -1L
    private var recentUnits = -1L

    // The file most recently opened for sharing, kept until the sheet closes.
    // Null otherwise.
    private var shareShown: AppFile? = null

    // The label last chosen for the shared file; cleared when a new file is
    // opened for sharing.
    var shareChoice: String? = null
        private set

    // Runs the swap ticks while the swap screen is open.
    private var swapTicker: Job? = null

    // Reads the recent rows, the locks and, when the balance has a seat, the
    // seat for this wallet's address.
    internal suspend fun refreshRecent(balance: Balance?) {
        val now = System.currentTimeMillis()
        val unchanged = balance == null || (balance.nonce == recentNonce && balance.units == recentUnits)
        // The first read always goes through because recent is still null; after that, an
        // unchanged balance within two minutes skips the refresh. A null balance counts as
        // unchanged, so then only the clock decides.
        if (unchanged && now - recentAt < 120_000L && home.recent != null) return
        // The time is stamped before any read, so failing reads still hold off the next try for
        // two minutes.
        recentAt = now
        if (balance != null) {
            recentNonce = balance.nonce
            recentUnits = balance.units
        }
        val owner = address
        if (owner.isEmpty()) return
        val rows = withContext(Dispatchers.IO) { Recent.rows(app, owner) }
        if (rows != null) {
            // Newest rows first; a null result keeps the rows already shown.
            home = home.copy(recent = rows.sortedByDescending { it.at })
        }
        val locks = withContext(Dispatchers.IO) { Recent.locks(app, owner) }
        if (locks != null) {
            home = home.copy(locks = locks)
        }
        // The seat is read only when the balance carries one, and a null balance never reads it.
        if (balance?.seat == null) return
        val seat = withContext(Dispatchers.IO) { Recent.seat(app, owner) }
        if (seat != null) {
            home = home.copy(seat = seat)
        }
    }

    var share: ShareState by mutableStateOf(ShareState())

    suspend fun appToShare(): AppFile? = withContext(Dispatchers.IO) {
        runCatching { appFile(app) }.getOrNull()
    }

    fun shareOpened(f: AppFile) {
        shareChoice = null
        shareShown = f
        share = ShareState(
            ShareAction.App,
            shareSteps(f.file.name, f.file.length(), f.sha, null, true),
        )
    }

    fun shareChosen(label: String) {
        shareChoice = label
        // The label is kept even with no file shown, but the steps are rebuilt only for a shown
        // file.
        val shown = shareShown ?: return
        share = share.copy(
            steps = shareSteps(shown.file.name, shown.file.length(), shown.sha, label, false),
        )
    }

    fun shareClosed() {
        val shown = shareShown ?: return
        viewModelScope.launch {
            // The identity check keeps a file opened for sharing after this close from being
            // dropped.
            if (shareShown === shown) shareShown = null
        }
    }

    fun showShareSteps(action: ShareAction, steps: List<ProgressStep>, offerCopy: Boolean = false) {
        share = ShareState(action, steps, offerCopy)
    }

    fun open(s: Screen) {
        // Each opened screen starts with copied cleared, and Send starts from the current balance
        // and address.
        copied = false
        if (s == Screen.Send) {
            send = SendState(units = home.units, from = address)
        }
        if (s == Screen.Receive) {
            receive = ReceiveState()
        }
        screen = s
    }

    var receive: ReceiveState by mutableStateOf(ReceiveState())

    var swap: SwapState by mutableStateOf(SwapState())

    // Open the swap screen, load the addresses once, and keep one ticker
    // running while the screen is shown.
    fun openSwap() {
        copied = false
        screen = Screen.Swap
        // A failed load leaves the address empty, so the next open tries again.
        if (swap.usdcAddress.isEmpty()) {
            viewModelScope.launch {
                runCatching { withContext(Dispatchers.IO) { Swaps.status(app) } }
                    .onSuccess { s ->
                        swap = swap.copy(
                            usdcAddress = s.usdcAddress,
                            test = s.test,
                        )
                    }
            }
        }
        val ticker = swapTicker
        // Only one ticker runs. One that ended after the screen changed is replaced.
        if (ticker != null && ticker.isActive) return
        swapTicker = viewModelScope.launch {
            // The screen is checked once a second, so one more tick can run after leaving.
            while (isActive && screen == Screen.Swap) {
                swapTick()
                delay(1_000)
            }
        }
    }

    // One read of the swap state: marks the screen offline when nothing came
    // back, otherwise applies the new state, finishes a top-up that arrived and
    // keeps the background work going while a swap or kept offer is open.
    internal suspend fun swapTick() {
        val (tick, problem) = withContext(Dispatchers.IO) { Swaps.tick(app) }
        if (tick == null) {
            swap = swap.copy(offline = offline)
            // The error shows only when there is nothing else to show and the phone is not
            // offline.
            if (swap.offers.isEmpty() && swap.swaps.isEmpty() && !offline) {
                swap = swap.copy(error = problem ?: "the network did not answer yet")
            }
            return
        }
        val parsed = runCatching { parseSwapTick(tick, swap) }
        // A tick that fails to parse keeps the previous state, though the screen is still marked
        // online.
        swap = parsed.getOrDefault(swap).copy(offline = false)
        val from = swap.topUpFrom
        val units = swap.usdcUnits
        // The top-up counts as arrived only once the USDC held grows past the start. For example,
        // from 5_000_000 to 7_000_000 units, the steps show 2_000_000. Clearing topUpFrom finishes
        // it once.
        if (from != null && units != null && units > from) {
            swap = swap.copy(
                topUpFrom = null,
                topUpSteps = topUpSteps(units - from, swap.test),
            )
        }
        // Any swap not in a final stage keeps the work going, and the return avoids a second call
        // for kept offers.
        if (swap.swaps.any { it.stage !in setOf("Done", "TakenBack", "Cancelled") }) {
            Swaps.keepGoing(app)
            return
        }
        if (swap.myOffers.any { it.keep }) {
            Swaps.keepGoing(app)
        }
    }

    // Remember the USDC held when a top-up starts, so a later tick can tell
    // when it has arrived.
    fun topUpStarted() {
        swap = swap.copy(
            topUpWaiting = true,
            topUpFrom = swap.usdcUnits ?: 0L,
            topUpSteps = topUpSteps(null, swap.test),
        )
    }

    fun usdcSendOpen() {
        if (swap.sendBusy) return
        swap = swap.copy(sendOpen = !swap.sendOpen, sendSteps = emptyList())
    }

    fun usdcSendTo(text: String) {
        // Any edit clears the last send result.
        swap = swap.copy(sendTo = text.trim(), sendSteps = emptyList())
    }

    fun usdcSendAmount(text: String) {
        swap = swap.copy(sendAmount = text, sendSteps = emptyList())
    }

    fun usdcSendAll() {
        val m = swap.sendableUnits ?: return
        swap = swap.copy(sendAmount = formatUsdcExact(m), sendSteps = emptyList())
    }

    // Check the address and the amount on the phone, then sign and send the
    // USDC on Arc.
    fun usdcSend() {
        if (swap.sendBusy) return
        val to = swap.sendTo.trim()
        val amount = parseUsdc(swap.sendAmount)
        val refuse = arcAddressProblem(to) ?: when {
            to.isEmpty() -> "Type or paste an Arc address."
            amount == null -> "Type an amount."
            else -> null
        }
        // An amount above what can be sent after fees is refused before
        // anything is signed.
        val over = amount != null && swap.sendableUnits?.let { amount > it } == true
        // Repeating the null check lets amount be used as non-null below.
        if (refuse != null || amount == null) {
            swap = swap.copy(
                sendSteps = listOf(
                    ProgressStep(
                        "Not sent",
                        "${refuse ?: "Type an amount."} Nothing was sent.",
                        StepState.Failed,
                    )
                )
            )
            return
        }
        if (over) {
            // over is true only when sendableUnits is non-null.
            val spendable = swap.sendableUnits!!
            swap = swap.copy(
                sendSteps = listOf(
                    ProgressStep(
                        "Not sent",
                        "You can send ${formatUsdc(spendable)} USDC after fees. Nothing was sent.",
                        StepState.Failed,
                    )
                )
            )
            return
        }
        val started = System.currentTimeMillis()
        val firstStep = ProgressStep(
            "Checked",
            "${formatUsdcExact(amount)} USDC to ${shortArc(to)}",
            StepState.Done,
            "0 s",
        )
        // sendBusy is set before the send starts, which blocks a second send and the open toggle
        // until it ends.
        swap = swap.copy(
            sendBusy = true,
            sendSteps = listOf(
                firstStep,
                ProgressStep("Signed on this phone, sending on Arc", "About 5 seconds.", StepState.Now),
            ),
        )
        viewModelScope.launch {
            runCatching { Swaps.usdcSend(app, to, amount) }
                .onSuccess { r ->
                    val took = ((System.currentTimeMillis() - started) / 1000L).toInt()
                    // On success the address is cleared but the amount is kept.
                    swap = swap.copy(
                        sendBusy = false,
                        sendOpen = false,
                        sendTo = "",
                        sendSteps = listOf(
                            firstStep,
                            ProgressStep("Signed on this phone", took.toString() + " s", StepState.Done),
                            ProgressStep(
                                "Sent to ${shortArc(r.to)}",
                                "${formatUsdcExact(r.units)} USDC. Arcscan found ${shortArc(r.txHash)}.",
                                StepState.Done,
                            ),
                        ),
                    )
                }
                .onFailure { e ->
                    swap = swap.copy(
                        sendBusy = false,
                        sendSteps = listOf(
                            firstStep,
                            ProgressStep(
                                "Not sent",
                                "${status(e, RUST_LIVE)} Nothing left the phone.",
                                StepState.Failed,
                            ),
                        ),
                    )
                }
        }
    }

    fun swapTab(t: SwapTab) {
        // Takers and the book cursor belong to the old tab, so they are dropped.
        swap = swap.copy(tab = t, takers = emptyList(), bookCursor = null)
    }
}
