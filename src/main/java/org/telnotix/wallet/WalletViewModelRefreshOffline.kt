/*
 * Passes straight through to the model's refreshOffline, always with the argument false.
 */
package org.telnotix.wallet

private class WalletViewModelRefreshOffline(private val model: WalletViewModel) {
    suspend operator fun invoke() {
        model.refreshOffline(false)
    }

}
