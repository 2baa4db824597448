package org.telnotix.wallet

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.telnotix.Balance

/** Suspends until the live table emits a reading newer than [nonce]. */
internal suspend fun awaitPushedNonce(model: WalletViewModel, nonce: Long): Balance =
    model.pushed.filterNotNull().first { isNewerNonce(it, nonce) }
