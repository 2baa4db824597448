package org.telnotix.wallet

/** Gli swap lock dell'indirizzo; null se la lettura fallisce. */
fun fetchLocks(model: WalletViewModel, me: String): List<SwapLock>? = runCatching {
    // A null response gives null, the same as a failure, not an empty list.
    model.explorerClient.locks(me)?.let { parseLocks(it, me) }
}.getOrNull()
