/*
 * Function object that forwards each given SwapTab to the view model's swapTab.
 */
package org.telnotix.wallet

internal class SwapTabRef(private val viewModel: WalletViewModel) : ((SwapTab) -> Unit) {
  override operator fun invoke(tab: SwapTab) = viewModel.swapTab(tab)
}
