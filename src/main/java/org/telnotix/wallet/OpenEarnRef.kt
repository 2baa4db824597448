/*
 * No-argument function object that calls openEarn on the held view model.
 */
package org.telnotix.wallet

internal class OpenEarnRef(private val viewModel: WalletViewModel) : (() -> Unit) {
  override operator fun invoke() = viewModel.openEarn()
}
