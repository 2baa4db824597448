/*
 * Reads the saved join task from the app's files directory, giving null when none is returned.
 */
package org.telnotix.wallet

internal class WalletViewModelRefreshEarnTask(private val model: WalletViewModel) {
    suspend operator fun invoke(): JoinTask? {
        return JoinTasks.read(model.app.filesDir)
    }
}
