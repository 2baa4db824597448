/*
 * A no-argument callback that calls viewModel.toggleOtherWays each time it is invoked.
 */
package org.telnotix.wallet

class ToggleOtherWaysRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleOtherWays()
    }
}
