package org.telnotix.wallet

/** The address's seat from the explorer; null if absent or if the read fails. */
fun fetchSeat(model: WalletViewModel, me: String): SeatInfo? = runCatching {
    // Null covers a missing address, unparsable data, no seat, or a thrown error.
    model.explorerClient.address(me)?.let { parseAddress(it)?.seat }
}.getOrNull()
