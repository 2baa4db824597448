/*
 * A second no-argument callback that forwards each call to viewModel.closeBackup.
 */
package org.telnotix.wallet

class CloseBackupRef2(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeBackup()
    }
}
