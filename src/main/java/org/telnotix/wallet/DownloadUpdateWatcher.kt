package org.telnotix.wallet

import java.io.File
import kotlinx.coroutines.delay
import org.telnotix.PlataUpdates

/**
 * The live size of the download: asks the file for its size twice a second until cancelled.
 */
internal suspend fun WalletViewModel.downloadUpdateWatcher(out: File) {
    while (true) {
        delay(500)
        // Runs until cancelled; downloadUpdate cancels it once the download ends.
        update = update.copy(downloadedBytes = PlataUpdates.progressBytes(out.path))
    }
}
