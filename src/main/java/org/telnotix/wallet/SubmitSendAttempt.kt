/*
 * Makes one send attempt, returning the balance read before it, the send result and the last
 * network error.
 */
package org.telnotix.wallet

import org.telnotix.Balance
import org.telnotix.PlataWallet
import org.telnotix.lastNetworkError

internal suspend fun submitSendAttempt(
    w: PlataWallet,
    to: String,
    units: Long,
): Triple<Balance?, PlataWallet.SendResult, String?> {
    val before = w.balance()
    // A null balance yields Offline and the send is not tried.
    val r = if (before == null) PlataWallet.SendResult.Offline else w.send(to, units)
    return Triple(before, r, lastNetworkError())
}
