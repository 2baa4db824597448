package org.telnotix.wallet

/** The offline status read from the core; null if the read fails. */
fun fetchOfflineStatus(model: WalletViewModel): OfflineStatus? =
    runCatching { parseOfflineStatus(model.offlinePay.status()) }.getOrNull()
