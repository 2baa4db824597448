package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope

// The loop that refreshes the partner in the background.
internal class PartnerRefreshLoop(private val viewModel: WalletViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (true) {
            kotlinx.coroutines.delay(3000L)
            // Polling pauses in the background, without an address, or while a wallet is being
            // created or restored.
            if (viewModel.inFront && viewModel.address.isNotEmpty() && !viewModel.creating && !viewModel.restore.restoring) viewModel.refreshPartner()
        }
    }
}
