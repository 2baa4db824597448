/*
 * Fetches the wallet's own codes for a seat off the main thread; any failure or null yields an
 * empty list.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telnotix.PlataInvites

internal suspend fun WalletViewModel.ownCodesLookup(seat: Long?): List<MyCode> = withContext(Dispatchers.IO) {
    runCatching { PlataInvites.mine(walletPath, seat)?.let { parseMyCodes(it) } }.getOrNull().orEmpty()
}
