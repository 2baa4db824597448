/*
 * Function object that forwards each amount string to the view model's receiveAmount.
 */
package org.telnotix.wallet

internal class ReceiveAmountRef(private val viewModel: WalletViewModel) : ((String) -> Unit) {
  override operator fun invoke(amount: String) = viewModel.receiveAmount(amount)
}
