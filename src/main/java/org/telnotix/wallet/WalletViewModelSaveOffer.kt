package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the offer to the seat directory, then stores it as saved with trimmed fields. */
internal suspend fun WalletViewModel.saveOfferCoroutine(o: OfferState) {
    // The write precedes the state update, so a throwing write leaves the offer unsaved; the file
    // gets untrimmed fields.
    withContext(Dispatchers.IO) { OfferFile.write(Earn.seatDir(app), o.nickname, o.region) }
    earn = earn.copy(offer = o.copy(on = true,
        nickname = o.nickname.trim(), region = o.region.trim(),
        editing = false,
        steps = offerSteps(false)))
}
