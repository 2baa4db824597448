package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// The epoch clock for Earn. Once a second, while the Earn screen is open and
// facts already have a time, updates in facts the time until the next
// epoch (from `EpochClock.nextInMs`) and the current time.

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
            val now = System.currentTimeMillis()
            viewModel.earn = viewModel.earn.copy(facts = viewModel.earn.facts.copy(
                nextEpochInMs = viewModel.epochClock.nextInMs(now), nowMs = now))
        }
    }
}
