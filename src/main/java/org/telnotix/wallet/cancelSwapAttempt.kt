package org.telnotix.wallet

import org.telnotix.lastNetworkErrorRaw

/**
 * Asks the swap client to cancel the row.  The first element is whether it said yes (false on
 * any failure); the second, only when it did not, is the raw last network error, if one could
 * be read.
 */
fun WalletViewModel.cancelSwapAttempt(row: SwapRow): Pair<Boolean, String?> {
    // A thrown error counts as a refusal, the same as false.
    val ok = runCatching { Swaps.client(app).cancel(row.id) }.getOrDefault(false)
    // Read only on failure; if reading it throws, the reason is null.
    val why = if (ok) null else runCatching { lastNetworkErrorRaw() }.getOrNull()
    return ok to why
}
