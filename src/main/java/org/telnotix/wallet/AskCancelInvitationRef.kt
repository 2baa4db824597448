/*
 * Function object that passes a MyCode to the view model's askCancelInvitation.
 */
package org.telnotix.wallet

internal class AskCancelInvitationRef(private val viewModel: WalletViewModel) : (MyCode) -> Unit {
    override fun invoke(p1: MyCode) {
        viewModel.askCancelInvitation(p1)
    }
}
