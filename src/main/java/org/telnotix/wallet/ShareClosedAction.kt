package org.telnotix.wallet

import kotlinx.coroutines.delay

/**
 * Runs once the share sheet closes; after a short pause the share steps are rebuilt.
 */
internal suspend fun WalletViewModel.shareClosedAction(f: AppFile) {
    // Pauses 800 ms, then rebuilds the steps with open false.
    delay(800)
    share = share.copy(steps =
        shareSteps(f.file.name, f.file.length(), f.sha, shareChoice, open = false))
}
