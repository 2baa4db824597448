/*
 * Another callback object that calls viewModel.closeExplorerPage whenever it is invoked.
 */
package org.telnotix.wallet

class CloseExplorerPageRef2(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeExplorerPage()
    }
}
