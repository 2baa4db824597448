package org.telnotix.wallet

/** Stato offline letto dal nucleo; null se la lettura fallisce. */
fun fetchOfflineStatus(model: WalletViewModel): OfflineStatus? =
    runCatching { parseOfflineStatus(model.offlinePay.status()) }.getOrNull()
