/*
 * No-argument function object that calls createWallet on the held view model.
 */
package org.telnotix.wallet

internal class CreateWalletRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.createWallet()
}
