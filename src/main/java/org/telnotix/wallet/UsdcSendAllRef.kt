/*
 * A no-argument callback that calls viewModel.usdcSendAll on each invocation.
 */
package org.telnotix.wallet

class UsdcSendAllRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.usdcSendAll()
    }
}
