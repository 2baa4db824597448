/*
 * Turns the typed recovery words into a wallet address on the IO dispatcher, then either shows a
 * restore error or opens the Home screen.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [WalletViewModel.submitRestore]'s recover-and-open body. */
internal suspend fun WalletViewModel.submitRestoreWork(text: String) {
    val found = withContext(Dispatchers.IO) { restoreFromText(this@submitRestoreWork, text) }
    if (found == null) {
        // A null result stops the restoring state but keeps the form, so the words can be
        // corrected.
        restore = restore.copy(
            restoring = false,
            error = "These words match no wallet. Check spelling and order.",
        )
        return
    }
    address = found
    unopened = false
    home = home.copy(partner = Earn.wasPartner(app, found))
    restore = RestoreState()
    screen = Screen.Home
    refresh()
}
