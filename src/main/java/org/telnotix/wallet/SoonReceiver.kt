package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope

// Waits for the next signal from the soon channel.
internal class SoonReceiver(private val viewModel: WalletViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until a signal arrives; the received value is discarded.
        viewModel.soon.receive()
    }
}
