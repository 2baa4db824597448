package org.telnotix.wallet

import org.telnotix.lastNetworkError

internal suspend fun WalletViewModel.withdrawOfferCall(offer: SwapOffer): Pair<Boolean, String?> {
    // A thrown call counts as not withdrawn.
    val ok = runCatching { Swaps.client(app).withdraw(offer.sells) }.getOrDefault(false)
    return ok to if (!ok) runCatching { lastNetworkError() }.getOrNull() else null
}
