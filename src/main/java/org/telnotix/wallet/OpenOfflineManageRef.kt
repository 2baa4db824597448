/*
 * A no-argument callback that calls viewModel.openOfflineManage on each invocation.
 */
package org.telnotix.wallet

class OpenOfflineManageRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openOfflineManage()
    }
}
