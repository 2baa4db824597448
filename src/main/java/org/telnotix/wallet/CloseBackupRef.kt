/*
 * Wraps viewModel.closeBackup as a no-argument function value for UI callbacks.
 */
package org.telnotix.wallet

class CloseBackupRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeBackup()
    }
}
