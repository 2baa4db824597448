package org.telnotix.wallet

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.telnotix.AppRelease
import org.telnotix.PlataUpdates

/**
 * Download a release and tell how it ended. If another download is already running, wait for it
 * to finish and count it as done only if the ready file is exactly this release.
 */
internal suspend fun WalletViewModel.downloadUpdate(
    watcher: Job,
    release: AppRelease,
    out: File,
) {
    val result = withContext(Dispatchers.IO) {
        AppUpdates.download(app, updates, release) ?: run {
            // A null result means another download holds the slot; poll each second until it ends.
            while (AppUpdates.downloading) kotlinx.coroutines.delay(1_000)
            // Only a ready file with this exact versionCode counts as done; anything else reads as
            // Offline.
            if (AppUpdates.ready(app, BuildConfig.VERSION_CODE)?.first?.versionCode == release.versionCode) PlataUpdates.Download.Done
            else PlataUpdates.Download.Offline
        }
    }
    // Stop the live size before setting the final state, so a late poll cannot overwrite it.
    watcher.cancel()
    when (result) {
        // The bar takes the size of THIS release.
        PlataUpdates.Download.Done -> update = update.copy(
            downloading = false,
            downloadedBytes = release.sizeBytes,
            readyPath = out.path,
        )
        // A newer release replaced this one: look again now and say so.
        PlataUpdates.Download.Superseded -> {
            nextUpdateCheckAt = 0L
            update = update.copy(downloading = false, message = "A newer version came out. Looking for it...")
            checkForUpdate()
            // The check still offers this same version, so the newer one is not visible yet.
            if (update.available?.versionCode == release.versionCode) {
                update = update.copy(message = "Not here yet. Tap Update again in a minute.")
            }
        }
        // The network did not answer: ask to try again.
        PlataUpdates.Download.Offline -> update = update.copy(
            downloading = false,
            message = "The network did not answer. Tap Update again in a minute.",
        )
    }
}
