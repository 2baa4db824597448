/*
 * No-argument function object that calls openSwap on the held view model.
 */
package org.telnotix.wallet

internal class OpenSwapRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.openSwap()
}
