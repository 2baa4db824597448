package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// The heartbeat that drives the live network view. While an explorer
// screen is shown it polls for new blocks every 1.5 seconds, refills
// the recent blocks when some are missing or fifteen seconds have
// passed since the last refill, and flips the live badge off if no
// beat arrives for fifteen seconds. A fetch failure is skipped
// quietly; the next poll recovers.
internal suspend fun CoroutineScope.heartbeatTask(model: WalletViewModel) {
    // Starts at now, so the first refill waits fifteen seconds unless blocks are missing.
    var lastFill = System.currentTimeMillis()
    // Zero keeps the badge off until the first beat arrives.
    var lastData = 0L
    // Checked once per pass, so leaving the explorer ends the loop within one 1.5 s delay.
    while (model.screen == Screen.Explorer || model.screen == Screen.ExplorerBlock) {
        val heart = withContext(Dispatchers.IO) {
            runCatching {
                model.explorerClient.heartbeat(model.beat.newest)
                    ?.let { parseHeartbeat(it) }
            }.getOrNull()
        }
        if (heart != null) {
            model.beat.offer(heart)
            lastData = System.currentTimeMillis()
        }
        if (model.beat.missing() || System.currentTimeMillis() - lastFill > 15_000) {
            lastFill = System.currentTimeMillis()
            val full = withContext(Dispatchers.IO) {
                runCatching {
                    val html = model.explorerClient.network()
                    val network = html?.let { parseNetwork(it) }
                    // Blocks are fetched only when the network page parsed: the fifteen up to
                    // network.latest.
                    if (html != null && network != null) {
                        model.explorerClient.blocks(network.latest, 15)
                            ?.let { parseBlocks(it) }
                    } else null
                }.getOrNull()
            }
            // A failed refill keeps the old blocks. lastFill is already reset, so the retry waits
            // fifteen seconds unless blocks are missing.
            if (full != null) {
                model.beat.fill(
                    full.map { LiveBlock(it.height, it.proposer, it.payments) },
                    System.currentTimeMillis(),
                )
            }
        }
        // For example, a last beat 14 s ago keeps the badge on, and one 16 s ago turns it off.
        model.beatLive = System.currentTimeMillis() - lastData < 15_000
        delay(1_500)
    }
    model.beatLive = false
}
