package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope

import org.telnotix.Balance

internal class BalanceWatchLoop(private val viewModel: WalletViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(2000L)
        while (true) {
            if (viewModel.inFront && viewModel.address.isNotEmpty() && !viewModel.creating && !viewModel.restore.restoring) {
                val startedWatch = System.currentTimeMillis()
                // A thrown exception is treated like a timeout: both give null.
                val pushedBalance: Balance? = runCatching { viewModel.wallet.watch(60000L) }.getOrNull() // waits up to 60 seconds for a balance
                if (pushedBalance != null) {
                    viewModel.pushed.value = pushedBalance // a balance arrived: show it at once, without a read
                    viewModel.refreshSoon() // and ask for a refresh soon
                } else if (System.currentTimeMillis() - startedWatch < 2000L) {
                    kotlinx.coroutines.delay(5000L) // the wait returned at once with no balance: don't spin
                }
            } else {
                kotlinx.coroutines.delay(2000L)
            }
        }
    }
}
