/*
 * Takes a Long block value and hands it unchanged to viewModel.openBlock.
 */
package org.telnotix.wallet

class OpenBlockRef(private val viewModel: WalletViewModel) : (Long) -> Unit {
    override fun invoke(block: Long) {
        viewModel.openBlock(block)
    }
}
