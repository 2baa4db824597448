/*
 * No-argument function object that calls payNearby on the given view model.
 */
package org.telnotix.wallet

internal class PayNearbyLockedRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.payNearby()
    }
}
