package org.telnotix.wallet

/** The address's swap locks; null if the read fails. */
fun fetchLocks(model: WalletViewModel, me: String): List<SwapLock>? = runCatching {
    // A null response gives null, the same as a failure, not an empty list.
    model.explorerClient.locks(me)?.let { parseLocks(it, me) }
}.getOrNull()
