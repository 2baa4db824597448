/*
 * Sends USDC off the main thread, then rebuilds the send rows in swap state after the checked
 * step. On failure it adds one Failed row with a plain network reason. On success it adds two Done
 * rows, clears the form and reads the new balance from the reply. Both branches clear sendBusy,
 * and swapTick runs last.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.telnotix.lastNetworkErrorRaw
import org.telnotix.plainNetworkReason

/**
 * Sends USDC on Arc and shows either the steps that closed or why it was not sent.
 */
internal suspend fun WalletViewModel.usdcSend(
    tap: Long,
    checked: ProgressStep,
    to: String,
    units: Long,
) {
    // Any exception from sendUsdc becomes null, and the raw network error is fetched only then,
    // inside the same IO block.
    val (sent, reason) = withContext(Dispatchers.IO) {
        val sent = runCatching { Swaps.client(app).sendUsdc(to, units) }.getOrNull()
        sent to if (sent == null) runCatching { lastNetworkErrorRaw() }.getOrNull() else null
    }
    // Time since the user's tap, shared by every new row.
    val took = elapsed(System.currentTimeMillis() - tap)
    swap = if (sent == null) {
        swap.copy(
            sendBusy = false,
            sendSteps = listOf(
                checked,
                ProgressStep(
                    "Not sent",
                    "${reason?.let(::plainNetworkReason) ?: "Arc did not answer"}. Check your USDC before trying again.",
                    StepState.Failed, took,
                ),
            ),
        )
    } else {
        // Missing "usdc" or bad JSON gives -1, which keeps the old usdcUnits and leaves the
        // Arrived detail empty.
        val usdc = runCatching { JSONObject(sent).optLong("usdc", -1L) }.getOrDefault(-1L)
        swap.copy(
            usdcUnits = usdc.takeIf { it >= 0 } ?: swap.usdcUnits,
            sendSteps = listOf(
                checked,
                // Both steps close now; there is no waiting row to come back for.
                ProgressStep("Signed on this phone and sent on Arc", null, StepState.Done, took),
                ProgressStep(
                    "Arrived",
                    if (usdc >= 0) "${formatUsdc(usdc)} USDC left here." else null,
                    StepState.Done, took,
                ),
            ),
            sendTo = "",
            sendAmount = "",
            sendBusy = false,
        )
    }
    swapTick()
}
