/*
 * Sends a vouch for an address on IO, then clears earn's busy flag and shows seatResult's message.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WalletViewModel.vouchTask(address: String) {
    val result = withContext(Dispatchers.IO) { wallet.vouch(address) }
    earn = earn.copy(
        busy = false,
        message = seatResult(result, "Vouch sent. Their app shows it within about 30 seconds."),
    )
}
