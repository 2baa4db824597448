package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** [WalletViewModel.syncOffline]'s network half. */
internal suspend fun WalletViewModel.syncOfflineWork(scope: CoroutineScope) {
    val out = withContext(Dispatchers.IO) {
        runCatching { offlinePay.sync(Network.relays(app)) }.getOrNull()
    }
    // Cleared before parsing, so a failed or unreadable sync still ends syncing.
    offlineSyncing = false
    val report = out?.let { runCatching { JSONObject(it) }.getOrNull() }
    if (report != null) {
        // The fresh status rides inside the sync result.
        parseOfflineStatus(report.optJSONObject("status")?.toString())?.let { offlineStatus = it }
        // Say what happened.
        offlineSyncNote(report.optInt("newly_delivered"), report.optInt("not_paid"),
            report.optBoolean("set_aside_done"))?.let { note ->
            home = home.copy(offlineNote = note)
            // A good note fades on its own. A bad one stays.
            refreshSoon()
            if (!offlineNoteBad(note)) {
                scope.launch {
                    delay(4_000)
                    // Clears only if no newer note replaced this one during the four seconds.
                    if (home.offlineNote == note) home = home.copy(offlineNote = null)
                }
            }
        }
        // Runs only for a parsed report; a failed sync shows nothing new.
        showOffline()
    }
}
