package org.telnotix.wallet

// Asks the faucet to fund the given address.
private suspend fun faucetOk(model: WalletViewModel, me: String): Boolean =
    Network.faucet(model.app, me)
