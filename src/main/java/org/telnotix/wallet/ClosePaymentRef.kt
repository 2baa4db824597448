/*
 * Forwards each call to viewModel.closePayment wherever a no-argument lambda is expected.
 */
package org.telnotix.wallet

class ClosePaymentRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closePayment()
    }
}
