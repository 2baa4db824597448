package org.telnotix.wallet

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ask to cancel a swap row, show the outcome against the row, then poll the swaps again.
 */
fun WalletViewModel.cancelSwapBody(row: SwapRow) {
    viewModelScope.launch {
        val (ok, why) = withContext(Dispatchers.IO) { cancelSwapAttempt(row) }
        val said = when {
            !ok -> "Not cancelled: ${why ?: "it went on."} It finishes by itself."
            row.buying || row.stage != "WaitingForUsdc" ->
                "Cancelled. Nothing was paid."
            // A sale still waiting for USDC is the only case with PLATA of ours to come back.
            else -> "Cancelled. Your PLATA comes back at its deadline, within 30 minutes."
        }
        // Cancelling is cleared on every outcome; the message is keyed by row id.
        swap = swap.copy(cancelling = null, cancelNote = row.id to said)
        // Polls right away so the row's new stage shows.
        swapTick()
    }
}
