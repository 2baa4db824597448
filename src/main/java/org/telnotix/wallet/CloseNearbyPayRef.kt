/*
 * No-argument function object that calls closeNearbyPay on the held view model.
 */
package org.telnotix.wallet

internal class CloseNearbyPayRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.closeNearbyPay()
}
