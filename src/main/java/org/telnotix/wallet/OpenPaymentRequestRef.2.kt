package org.telnotix.wallet

/**
 * Forwards the given string unchanged to openPaymentRequest on the view model.
 */
internal class OpenPaymentRequestRef(private val viewModel: WalletViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.openPaymentRequest(p1)
    }
}
