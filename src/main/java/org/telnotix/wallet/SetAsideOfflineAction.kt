/*
 * Checks off the main thread whether units can be set aside, shows a single Done or Failed step,
 * refreshes the offline view, and syncs only after a success while online.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WalletViewModel.setAsideOfflineAction(units: Long) {
    val ok = withContext(Dispatchers.IO) { setAsideOfflineCheck(units) }
    offlineManage = offlineManage.copy(steps = listOf(
        if (ok) ProgressStep("Chosen: ${compactUnits(units)} PLATA to spend offline",
            if (payingOffline) "Set aside by itself once back online." else "Setting aside now, about 3 seconds.", StepState.Done)
        else ProgressStep("Not chosen", "One set-aside is still on its way. Nothing changed.", StepState.Failed)))
    refreshOffline(online = !payingOffline)
    // offlineSyncedAt is zeroed before syncOffline runs, so no earlier sync time carries over.
    if (ok && !payingOffline) { offlineSyncedAt = 0; syncOffline() }
}
