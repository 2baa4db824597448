/*
 * No-argument function object that calls postOffer on the held view model.
 */
package org.telnotix.wallet

internal class PostOfferRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.postOffer()
}
