/*
 * No-argument function object that calls downloadUpdate on the held view model.
 */
package org.telnotix.wallet

internal class DownloadUpdateRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.downloadUpdate()
}
