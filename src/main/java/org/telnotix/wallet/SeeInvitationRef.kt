/*
 * A no-argument callback that calls viewModel.seeInvitation whenever it is invoked.
 */
package org.telnotix.wallet

class SeeInvitationRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.seeInvitation()
    }
}
