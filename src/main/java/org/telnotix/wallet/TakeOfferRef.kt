/*
 * Function object that forwards each given SwapOffer to the view model's takeOffer.
 */
package org.telnotix.wallet

internal class TakeOfferRef(private val viewModel: WalletViewModel) : ((SwapOffer) -> Unit) {
  override operator fun invoke(offer: SwapOffer) = viewModel.takeOffer(offer)
}
