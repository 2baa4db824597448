/*
 * Function object that forwards each given Long to the view model's chooseOffline.
 */
package org.telnotix.wallet

internal class ChooseOfflineRef(private val viewModel: WalletViewModel) : ((Long) -> Unit) {
  override operator fun invoke(value: Long) = viewModel.chooseOffline(value)
}
