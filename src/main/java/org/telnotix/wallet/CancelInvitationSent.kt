package org.telnotix.wallet

import org.telnotix.PlataInvites

/**
 * Asks the founder relay to cancel an invitation code. Returns 2 when there
 * is no relay or the call fails, otherwise the relay's answer.
 */
internal suspend fun WalletViewModel.cancelInviteSent(code: MyCode): Int {
    val relay = Network.founderRelay(app) ?: return 2
    // Any exception from the relay also yields 2, the same as having no relay.
    return runCatching {
        PlataInvites.cancel(relay, genesisFile.path,
            walletPath, code.code)
    }.getOrDefault(2)
}
