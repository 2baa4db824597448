/*
 * Function object that forwards each given string to the view model's startNearbyPay.
 */
package org.telnotix.wallet

internal class StartNearbyPayRef(private val viewModel: WalletViewModel) : ((String) -> Unit) {
  override operator fun invoke(value: String) = viewModel.startNearbyPay(value)
}
