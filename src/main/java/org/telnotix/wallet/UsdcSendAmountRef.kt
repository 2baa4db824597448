/*
 * Function object that forwards each amount string to the view model's usdcSendAmount.
 */
package org.telnotix.wallet

internal class UsdcSendAmountRef(private val viewModel: WalletViewModel) : ((String) -> Unit) {
  override operator fun invoke(amount: String) = viewModel.usdcSendAmount(amount)
}
