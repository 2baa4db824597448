/*
 * No-argument function object that calls keepInvitation on the given view model.
 */
package org.telnotix.wallet

internal class KeepInvitationRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.keepInvitation()
    }
}
