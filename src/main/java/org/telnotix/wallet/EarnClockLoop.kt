package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// ══════════════════════════════════════════════════════════════════════
// Клок эпохи для Earn. Раз в секунду, пока открыт экран Earn и
// facts уже получили время, обновляем в facts время до следующей
// эпохи (из `EpochClock.nextInMs`) и текущее время.
// ══════════════════════════════════════════════════════════════════════

internal class EarnClockLoop(
    private val viewModel: WalletViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (true) {
            delay(1000L)
            // A nowMs of zero or less means facts have no time yet; ticking starts only after one
            // has arrived.
            if (viewModel.screen != Screen.Earn || viewModel.earn.facts.nowMs <= 0L) continue
            // One timestamp feeds both fields, so they always agree within a tick.
            val nowNow = System.currentTimeMillis()
            viewModel.earn = viewModel.earn.copy(facts = viewModel.earn.facts.copy(
                nextEpochInMs = viewModel.epochClock.nextInMs(nowNow), nowMs = nowNow))
        }
    }
}
