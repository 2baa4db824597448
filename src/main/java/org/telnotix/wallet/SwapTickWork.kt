package org.telnotix.wallet

import org.telnotix.lastNetworkError

/** [WalletViewModel.swapTick]'s network half. The last network error is read only when
 * the tick gave nothing. */
internal suspend fun WalletViewModel.swapTickWork(): Pair<String?, String?> {
    val done = runCatching {
        val client = Swaps.client(app)
        client.tick()
    }.getOrNull()
    // Any throw from client or tick counts as no result; only then is the error read.
    val why = if (done == null) runCatching { lastNetworkError() }.getOrNull() else null
    return done to why
}
