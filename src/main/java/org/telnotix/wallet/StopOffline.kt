package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Offline-stop: asks the offline wallet to stop, shows the outcome as a
// single progress step, then refreshes the offline state. A failure to
// stop is reported and changes nothing.
internal suspend fun CoroutineScope.stopOfflineRun(model: WalletViewModel) {
    val stopped = withContext(Dispatchers.IO) {
        // A throw counts as not stopped.
        runCatching { model.offlinePay.stop() }.getOrDefault(false)
    }
    // The form closes (confirmStop = false) whether or not the stop succeeded.
    model.offlineManage = model.offlineManage.copy(
        steps = listOf(
            when {
                stopped -> ProgressStep(
                    "Stop chosen",
                    if (model.payingOffline) "Sent once back online. Free to send 30 days after."
                    else "Sending now. Free to send 30 days after.",
                    StepState.Done,
                )
                else -> ProgressStep(
                    "Not stopped", "Nothing set aside. Nothing changed.", StepState.Failed,
                )
            },
        ),
        confirmStop = false,
    )
    // Read after the stop, so it reflects the wallet's state once the stop is done.
    val retiring = !model.payingOffline
    model.refreshOffline(retiring)
    // After a successful stop, force a fresh offline sync right away.
    if (stopped && !model.payingOffline) {
        model.offlineSyncedAt = 0L
        model.syncOffline()
    }
}
