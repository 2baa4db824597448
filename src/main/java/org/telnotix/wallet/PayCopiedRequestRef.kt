/*
 * A no-argument callback that calls viewModel.payCopiedRequest whenever it is invoked.
 */
package org.telnotix.wallet

class PayCopiedRequestRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.payCopiedRequest()
    }
}
