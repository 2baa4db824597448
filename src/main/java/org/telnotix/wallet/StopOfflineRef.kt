/*
 * No-argument function object that calls stopOffline on the held view model.
 */
package org.telnotix.wallet

internal class StopOfflineRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.stopOffline()
}
