package org.telnotix.wallet

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Coroutine bodies of [WalletViewModel], written as extension functions in the same package. */

/** Loads the wallet-local history (parsed for `me`) and the explorer seat off the main thread, then merges what arrived. A part
 *  that fails or is missing leaves its `home` field unchanged. */
internal suspend fun WalletViewModel.loadMineData(me: String) {
    val (list, seat) = withContext(Dispatchers.IO) {
        // Each load is wrapped on its own, so an exception in one becomes null without discarding
        // the other.
        val list = runCatching { wallet.history(File(app.filesDir, "history.json").path)?.let { parseHistory(it, me) } }.getOrNull()
        val seat = runCatching { explorerClient.address(me)?.let { parseAddress(it)?.seat } }.getOrNull()
        list to seat
    }
    // Newest first: the entry with the highest height leads.
    if (list != null) home = home.copy(recent = list.sortedByDescending { it.height })
    if (seat != null) home = home.copy(seat = seat)
}

/** Marks the nearby-find watch for `prefix` as seen at the current time. */
internal fun WalletViewModel.markNearbySeen(prefix: String, asked: Long?) {
    nearbyFind = nearbyFind.seen(prefix, asked, System.currentTimeMillis())
}

/** Foreground tick for the "find Plata nearby" watch: after a first second, stamps the current time into the state once a second
 *  until the job is cancelled. */
internal suspend fun WalletViewModel.pollNearbyFind() {
    delay(1_000)
    while (true) {
        nearbyFind = nearbyFind.copy(nowMs = System.currentTimeMillis())
        delay(1_000)
    }
}

/**
 * Text that resolves as an invite opens the invitation; anything else goes to Send as a payment
 * request.
 */
internal suspend fun WalletViewModel.runOpenPaymentRequest(text: String) {
    val resolved = inviteIn(text)
    if (resolved == null) { openRequestInSend(text) } else { invitationOpened(resolved) }
}

/** Load the wallet's EVM (USDC) address for the Swap screen, off the main thread. Best-effort: a load failure just leaves the
 *  address as it was. */
internal suspend fun WalletViewModel.loadSwapAddress() {
    val addr = withContext(Dispatchers.IO) { runCatching { Swaps.client(app).usdcAddress() }.getOrNull() }
    if (addr != null) swap = swap.copy(usdcAddress = addr)
}

/** While the Swap screen is open, runs a swap tick every four seconds. Stops as soon as the user leaves Swap. */
internal suspend fun WalletViewModel.pollSwap() {
    while (true) {
        // Checked before every tick, so after the user leaves Swap no further tick runs; the loop
        // returns within one four-second wait.
        if (screen != Screen.Swap) return
        swapTick()
        delay(4_000)
    }
}
