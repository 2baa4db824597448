package org.telnotix.wallet

import org.telnotix.PlataUpdates

/**
 * Checks the installed apk with [PlataUpdates.verifyOwn].
 *
 * It is never a gate: any failure simply gives null.
 */
fun WalletViewModel.checkForUpdateCheck(): PlataUpdates.SelfCheck? =
    runCatching { updates.verifyOwn(app.applicationInfo.sourceDir, 156) }.getOrNull()
