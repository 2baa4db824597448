package org.telnotix.wallet

import org.telnotix.PlataInvites

// Makes an invite through the founder relay; null when there is no relay or making fails.
internal suspend fun makeInvite(model: WalletViewModel, seat: Long?): String? {
    val relay = Network.founderRelay(model.app) ?: return null
    // Any exception from make becomes null, same as having no relay.
    return runCatching {
        PlataInvites.make(relay, model.genesisFile.path, model.walletPath, seat)
    }.getOrNull()
}
