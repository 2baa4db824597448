package org.telnotix.wallet

import org.telnotix.PlataWallet

/** Key id of the seat kept in the earn seat directory. */
internal class WalletViewModelRefreshEarnStage(private val model: WalletViewModel) {
    /**
     * Looks up by the directory's path string, not the File.
     */
    suspend operator fun invoke(): String? = model.wallet.seatKeyId(Earn.seatDir(model.app).path)

}
