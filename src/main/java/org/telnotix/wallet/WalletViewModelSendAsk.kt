package org.telnotix.wallet

import org.telnotix.PlataWallet
import org.telnotix.lastNetworkError

/** Sends the join note through the founder relay; returns the result with the last network error. */
internal suspend fun WalletViewModel.sendAskCoroutine(a: AskState):
    Pair<PlataWallet.NoteResult, String?> {
    val relay = Network.founderRelay(app)
    // Without a relay nothing is sent and the result is Offline.
    val result = if (relay == null) PlataWallet.NoteResult.Offline
        else wallet.sendJoinNote(relay, a.name.trim(), a.contact.trim(),
            a.text.trim(), a.target?.seat)
    // Read after the send so it follows this attempt.
    val networkError = lastNetworkError()
    return result to networkError
}
