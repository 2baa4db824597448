/*
 * No-argument function object that calls usdcSendOpen on the held view model.
 */
package org.telnotix.wallet

internal class UsdcSendOpenRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.usdcSendOpen()
}
