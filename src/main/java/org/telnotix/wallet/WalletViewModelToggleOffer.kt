package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Takes the card off by clearing the offer file; no signed message is sent. */
internal suspend fun WalletViewModel.toggleOffer(state: OfferState) {
    withContext(Dispatchers.IO) {
        // Writes the offer file off the main thread; writing empty values is what clears the
        // offer.
        OfferFile.write(Earn.seatDir(app), "", "")
    }
    // on goes false, and removal stays Now because the list drops the card later.
    earn = earn.copy(offer = state.copy(
        cardActive = false,
        on = false,
        steps = listOf(
            ProgressStep("Turned off on this phone", null, StepState.Done),
            ProgressStep("Removed from the list", "Within about 10 minutes. Requests here stay.", StepState.Now),
        ),
        error = null,
    ))
}
