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
                val pushedBalance: Balance? = runCatching { viewModel.wallet.watch(60000L) }.getOrNull() // ждём баланс до 60 секунд
                if (pushedBalance != null) {
                    viewModel.pushed.value = pushedBalance // баланс пришёл — показываем сразу, без запроса
                    viewModel.refreshSoon() // и просим скорое обновление
                } else if (System.currentTimeMillis() - startedWatch < 2000L) {
                    kotlinx.coroutines.delay(5000L) // ожидание вернулось мгновенно без баланса — не молотим
                }
            } else {
                kotlinx.coroutines.delay(2000L)
            }
        }
    }
}
