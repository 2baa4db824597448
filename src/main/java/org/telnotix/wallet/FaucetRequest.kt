package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Requests test coins for the wallet address; an empty address sends nothing.
internal suspend fun faucetTask(model: WalletViewModel) {
    val me = model.address
    // The && short-circuits: an empty address never reaches the network and counts as unfunded.
    val funded = me.isNotEmpty() && withContext(Dispatchers.IO) { faucetOk(model, me) }
    model.home = model.home.copy(
        faucetBusy = false,
        faucetMessage = if (funded) "100 test PLATA on the way: a few seconds."
        else "Test network still starting. Nothing was sent.",
    )
    // Only a successful request registers an expected incoming amount.
    if (funded) model.expect("Receiving 100 test PLATA...", 100_000_000L)
}
