/*
 * A second address callback that hands its String straight to viewModel.openAddress.
 */
package org.telnotix.wallet

class OpenAddressRef2(private val viewModel: WalletViewModel) : (String) -> Unit {
    override fun invoke(address: String) {
        viewModel.openAddress(address)
    }
}
