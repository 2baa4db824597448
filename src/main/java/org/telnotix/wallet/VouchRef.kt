/*
 * Function object that passes its string to the view model's vouch.
 */
package org.telnotix.wallet

internal class VouchRef(private val viewModel: WalletViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.vouch(p1)
    }
}
