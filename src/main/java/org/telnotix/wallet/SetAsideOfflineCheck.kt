package org.telnotix.wallet

/**
 * Asks the offline pay whether `units` can be set aside; any failure counts as no.
 */
internal fun WalletViewModel.setAsideOfflineCheck(units: Long): Boolean = runCatching {
    // A thrown error becomes false, so callers treat it as not chosen.
    offlinePay.want(units)
}.getOrDefault(false)
