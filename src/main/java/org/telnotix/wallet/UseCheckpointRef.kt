/*
 * Function object that passes its string to the view model's useCheckpoint.
 */
package org.telnotix.wallet

internal class UseCheckpointRef(private val viewModel: WalletViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.useCheckpoint(p1)
    }
}
