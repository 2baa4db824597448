/*
 * Cancels one of our own swap offers. The swap steps are replaced with a single Done or Failed
 * row, and on success the offer is dropped and Swaps.keepGoing runs before swapTick.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telnotix.lastNetworkError

/**
 * Exceptions count as failure, and error text is read only when not ok. There is no dispatcher
 * switch here, because withdrawOffer calls this inside Dispatchers.IO.
 */
internal suspend fun WalletViewModel.withdrawOfferCall(offer: SwapOffer): Pair<Boolean, String?> {
    val ok = runCatching { Swaps.client(app).withdraw(offer.sells) }.getOrDefault(false)
    return ok to if (!ok) runCatching { lastNetworkError() }.getOrNull() else null
}

// Withdraw one of our own offers
suspend fun WalletViewModel.withdrawOffer(tap: Long, o: SwapOffer) {
    val (ok, err) = withContext(Dispatchers.IO) { withdrawOfferCall(o) }
    val ms = elapsed(System.currentTimeMillis() - tap)

    swap = swap.copy(
        busy = false,
        steps = listOf(
            if (ok) ProgressStep(
                "Offer cancelled",
                "Swaps already started go on.",
                StepState.Done,
                ms
            )
            else ProgressStep("Not cancelled", (err ?: "No partner answered.") + " Try again.", StepState.Failed, ms)
        )
    )

    if (ok) {
        // Matching is by sells, so every own offer with the same sells is removed.
        swap = swap.copy(myOffers = swap.myOffers.filter { it.sells != o.sells })
    }
    
    if (ok) {
        Swaps.keepGoing(app)
    }
    swapTick()
}
