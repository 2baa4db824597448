/*
 * A second Long-taking callback that forwards the block value to viewModel.openBlock.
 */
package org.telnotix.wallet

class OpenBlockRef2(private val viewModel: WalletViewModel) : (Long) -> Unit {
    override fun invoke(block: Long) {
        viewModel.openBlock(block)
    }
}
