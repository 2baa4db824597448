/*
 * No-argument function object that calls closeInvite on the held view model.
 */
package org.telnotix.wallet

internal class CloseInviteRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.closeInvite()
}
