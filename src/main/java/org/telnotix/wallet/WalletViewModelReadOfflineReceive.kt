package org.telnotix.wallet

import org.json.JSONObject

/** This wallet's receive offer, read fresh on every call; null when it cannot
 *  be read or parsed. */
internal fun WalletViewModel.readOfflineReceive(): JSONObject? = try {
    // A null offer throws here and, like a parse failure, yields null.
    JSONObject(offlinePay.receive()!!)
} catch (e: Throwable) {
    null
}
