/*
 * Function object that forwards each given NearbyPhone to the view model's pickNearby.
 */
package org.telnotix.wallet

internal class PickNearbyRef(private val viewModel: WalletViewModel) : ((NearbyPhone) -> Unit) {
  override operator fun invoke(phone: NearbyPhone) = viewModel.pickNearby(phone)
}
