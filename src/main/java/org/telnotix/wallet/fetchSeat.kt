package org.telnotix.wallet

/** Il seat dell'indirizzo dall'explorer; null se assente o se la lettura fallisce. */
fun fetchSeat(model: WalletViewModel, me: String): SeatInfo? = runCatching {
    // Null covers a missing address, unparsable data, no seat, or a thrown error.
    model.explorerClient.address(me)?.let { parseAddress(it)?.seat }
}.getOrNull()
