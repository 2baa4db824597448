package org.telnotix.wallet

/** Asks for this wallet's invite status. */
internal class WalletViewModelRefreshInvitesAsk(private val model: WalletViewModel) {
    /**
     * The reply is a status and a state hash, and either may be null.
     */
    suspend operator fun invoke(): Pair<String?, String?> = askInviteStatus(model.app, model.genesisFile.path, model.walletPath)

}
