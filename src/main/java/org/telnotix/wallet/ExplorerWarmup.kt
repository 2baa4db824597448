package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope

// Warms up the explorer in the background on an IO thread; errors are ignored.
internal class ExplorerWarmup(private val viewModel: WalletViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any failure from warm is swallowed and the result is discarded.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { runCatching { viewModel.explorerClient.warm() } }
    }
}
