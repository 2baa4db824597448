/*
 * No-argument function object that forwards to the view model's payNearby.
 */
package org.telnotix.wallet

internal class PayNearbyRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.payNearby()
    }
}
