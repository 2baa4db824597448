/*
 * A no-argument callback that calls viewModel.openMine each time it is invoked.
 */
package org.telnotix.wallet

class OpenMineRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openMine()
    }
}
