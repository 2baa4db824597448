/*
 * No-argument function object that calls registerInvitation on the given view model.
 */
package org.telnotix.wallet

internal class RegisterInvitationRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.registerInvitation()
    }
}
