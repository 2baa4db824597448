package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telnotix.PlataWallet

/** Take this phone over as the seat, then turn the seat on here once the
 *  move was sent. */
suspend fun WalletViewModel.moveHereTask() {
    val result = withContext(Dispatchers.IO) { wallet.moveSeat(Earn.seatDir(app).path) }
    // Any result gives a message, but only Sent below turns the seat on here.
    earn = earn.copy(busy = false, message = seatResult(result, "Moving. This phone takes over at the next payout."))
    if (result == PlataWallet.SendResult.Sent) saveEarn(earn.settings.copy(on = true))
}
