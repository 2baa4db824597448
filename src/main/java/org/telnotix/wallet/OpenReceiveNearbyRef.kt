/*
 * A no-argument callback that calls viewModel.openReceiveNearby on each invocation.
 */
package org.telnotix.wallet

class OpenReceiveNearbyRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openReceiveNearby()
    }
}
