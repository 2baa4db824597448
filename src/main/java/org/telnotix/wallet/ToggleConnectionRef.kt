/*
 * A no-argument callback that calls viewModel.toggleConnection on each invocation.
 */
package org.telnotix.wallet

class ToggleConnectionRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleConnection()
    }
}
