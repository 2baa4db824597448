/*
 * Loads the earn page by refreshing earn data, then the invites, in sequence.
 */
package org.telnotix.wallet

suspend fun WalletViewModel.loadEarnPage() {
    refreshEarn()
    refreshInvites()
}
