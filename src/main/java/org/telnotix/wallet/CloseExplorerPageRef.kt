/*
 * A no-argument callback that forwards each invocation to viewModel.closeExplorerPage.
 */
package org.telnotix.wallet

class CloseExplorerPageRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeExplorerPage()
    }
}
