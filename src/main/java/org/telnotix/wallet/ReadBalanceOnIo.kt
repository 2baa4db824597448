package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telnotix.Balance
import org.telnotix.PlataWallet

/** A timed snapshot re-read, run off the main thread. */
internal suspend fun readBalanceOnIo(w: PlataWallet): Balance? =
    withContext(Dispatchers.IO) { readBalance(w) }
