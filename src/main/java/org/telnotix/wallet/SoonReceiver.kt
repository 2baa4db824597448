package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope

// Ждём очередного сигнала из канала soon.
internal class SoonReceiver(private val viewModel: WalletViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until a signal arrives; the received value is discarded.
        viewModel.soon.receive()
    }
}
