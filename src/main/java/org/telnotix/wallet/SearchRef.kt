/*
 * A no-argument callback that calls viewModel.search on each invocation.
 */
package org.telnotix.wallet

class SearchRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.search()
    }
}
