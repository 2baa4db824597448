package org.telnotix.wallet

/** Reads the connection state again after it was toggled. */
internal suspend fun WalletViewModel.toggleConnectionRead() {
    // Only reads the state again; the toggle itself is done before this is called.
    readConnection()
}
