package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows the backup once the words have been read. A failed read changes
 *  nothing, and the toast says so. */
internal suspend fun WalletViewModel.showBackupTask() {
    // Reading runs on the IO dispatcher, off the main thread.
    withContext(Dispatchers.IO) { showBackupRead() }
        .onSuccess {
            words = it
            screen = Screen.Backup
        }
        .onFailure {
            // An exception without a message is named by its class.
            toast = "Words not read: ${(it.message ?: it.javaClass.simpleName)}. Nothing changed."
        }
}
