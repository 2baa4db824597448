/*
 * Function object that forwards each given SwapOffer to the view model's withdrawOffer.
 */
package org.telnotix.wallet

internal class WithdrawOfferRef(private val viewModel: WalletViewModel) : ((SwapOffer) -> Unit) {
  override operator fun invoke(offer: SwapOffer) = viewModel.withdrawOffer(offer)
}
