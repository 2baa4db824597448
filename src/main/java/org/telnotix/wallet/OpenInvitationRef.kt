/*
 * Function object that passes a MyCode to the view model's openInvitation.
 */
package org.telnotix.wallet

internal class OpenInvitationRef(private val viewModel: WalletViewModel) : (MyCode) -> Unit {
    override fun invoke(p1: MyCode) {
        viewModel.openInvitation(p1)
    }
}
