/*
 * A no-argument callback that calls viewModel.retryPayment each time it is invoked.
 */
package org.telnotix.wallet

class RetryPaymentRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryPayment()
    }
}
