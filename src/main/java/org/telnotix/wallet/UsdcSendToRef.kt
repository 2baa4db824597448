/*
 * Function object that forwards each address string to the view model's usdcSendTo.
 */
package org.telnotix.wallet

internal class UsdcSendToRef(private val viewModel: WalletViewModel) : ((String) -> Unit) {
  override operator fun invoke(address: String) = viewModel.usdcSendTo(address)
}
