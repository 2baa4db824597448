package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope

// Refreshes the invitations in the background while the Earn or Invite screen is open in front.
internal class InvitesRefreshLoop(private val viewModel: WalletViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (true) {
            kotlinx.coroutines.delay(5000L)
            // Checked every 5 s, so the first refresh comes no earlier than 5 s after start.
            if (viewModel.inFront && (viewModel.screen == Screen.Earn || viewModel.screen == Screen.Invite)) viewModel.refreshInvites()
        }
    }
}
