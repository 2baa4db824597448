/*
 * Function object that forwards each given SwapRow to the view model's cancelSwap.
 */
package org.telnotix.wallet

internal class CancelSwapRef(private val viewModel: WalletViewModel) : ((SwapRow) -> Unit) {
  override operator fun invoke(row: SwapRow) = viewModel.cancelSwap(row)
}
