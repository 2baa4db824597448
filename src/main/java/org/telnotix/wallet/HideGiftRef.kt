/*
 * No-argument function object that calls hideGift on the given view model.
 */
package org.telnotix.wallet

internal class HideGiftRef(private val viewModel: WalletViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.hideGift()
    }
}
