/*
 * Function object that hands its MyCode on to the view model's cancelInvitation.
 */
package org.telnotix.wallet

internal class CancelInvitationRef(private val viewModel: WalletViewModel) : (MyCode) -> Unit {
    override fun invoke(p1: MyCode) {
        viewModel.cancelInvitation(p1)
    }
}
