/*
 * No-argument function object that calls faucet on the held view model.
 */
package org.telnotix.wallet

internal class FaucetRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.faucet()
}
