package org.telnotix.wallet

// Asks the faucet to fund the given address.
internal suspend fun faucetOk(model: WalletViewModel, me: String): Boolean =
    Network.faucet(model.app, me)
