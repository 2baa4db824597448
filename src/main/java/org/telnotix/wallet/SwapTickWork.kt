package org.telnotix.wallet

import org.telnotix.lastNetworkError

/** [WalletViewModel.swapTick]'s network half. The last network error is read only when
 * the tick gave nothing. */
internal suspend fun WalletViewModel.swapTickWork(): Pair<String?, String?> {
    val answer = runCatching { Swaps.client(app).tick() }.getOrNull()
    // Any throw from client or tick counts as no result; only then is the error read.
    val why = if (answer == null) runCatching { lastNetworkError() }.getOrNull() else null
    return answer to why
}
