/*
 * A String-taking callback that passes the address unchanged to viewModel.openAddress.
 */
package org.telnotix.wallet

class OpenAddressRef(private val viewModel: WalletViewModel) : (String) -> Unit {
    override fun invoke(address: String) {
        viewModel.openAddress(address)
    }
}
