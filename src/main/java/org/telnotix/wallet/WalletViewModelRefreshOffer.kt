package org.telnotix.wallet

private class WalletViewModelRefreshOffer(private val model: WalletViewModel) {
    suspend operator fun invoke() {
        model.refreshOffer(null, 0L)
    }

}
