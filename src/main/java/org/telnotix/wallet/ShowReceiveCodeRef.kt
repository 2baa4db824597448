/*
 * No-argument function object that calls showReceiveCode on the held view model.
 */
package org.telnotix.wallet

internal class ShowReceiveCodeRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.showReceiveCode()
}
