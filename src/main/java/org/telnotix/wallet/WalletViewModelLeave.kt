package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.telnotix.PlataWallet

/** Give up the place, or withdraw a request not yet served. */
internal suspend fun WalletViewModel.leave(seated: Boolean) {
    val result = withContext(Dispatchers.IO) { wallet.leave() }
    // Cleared whatever the result, so a failed leave still drops the pending request time.
    requestSentAt = null
    if (result == PlataWallet.SendResult.Sent) {
        JoinTasks.clear(app.filesDir)
        earn = earn.copy(joinTask = null)
    }
    val ok = if (seated) "Sent. This phone stopped earning; your place closes at the next payout."
        else "Request withdrawn."
    // Busy is cleared on every result, not only on success.
    earn = earn.copy(busy = false, message = seatResult(result, ok))
    // Drop the plan only once the leave was sent.
    if (result == PlataWallet.SendResult.Sent) {
        saveEarn(earn.settings.copy(on = false))
    }
    refreshEarn()
}
