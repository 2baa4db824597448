/*
 * Asks the swap client to take an offer for an amount, then replaces the swap progress with either
 * a failed or a sent two-step list. Both paths clear busy and then call swapTick.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telnotix.lastNetworkError

internal suspend fun WalletViewModel.takeOfferWork(tap: Long, offer: SwapOffer, amount: Long) {
    val outcome = withContext(Dispatchers.IO) {
        val taken = runCatching { Swaps.client(app).take(offer.id, amount) }.getOrNull()
        // The last network error is read only when nothing was taken.
        taken to (if (taken == null) runCatching { lastNetworkError() }.getOrNull() else null)
    }
    val id = outcome.first
    val why = outcome.second
    // Both outcomes show the time since the tap on their second step, and the first step always
    // reads "0 s".
    val timing = elapsed(System.currentTimeMillis() - tap)
    if (id == null) {
        // When no network error was recorded, the failure text falls back to saying no partner
        // answered.
        swap = swap.copy(
            busy = false,
            steps = listOf(
                ProgressStep("Checked", null, StepState.Done, "0 s"),
                ProgressStep(
                    "Not sent",
                    "${why ?: "No partner answered."} Nothing was paid.",
                    StepState.Failed,
                    timing,
                ),
            ),
        )
        swapTick()
        return
    }
    swap = swap.copy(
        title = "",
        busy = false,
        steps = listOf(
            ProgressStep("Checked", null, StepState.Done, "0 s"),
            ProgressStep("Asked the other side", "Its steps show under Your swaps.",
                StepState.Done, timing),
        ),
    )
    // keepGoing is called only after a successful take, before the tick.
    Swaps.keepGoing(app)
    swapTick()
}
