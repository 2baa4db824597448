package org.telnotix.wallet

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.telnotix.PlataBootstrap

/** Removes the join request of [target] from the seat directory and drops
 *  it from the offer's list of requests. */
internal fun WalletViewModel.answerRequestVouch(target: String) {
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            PlataBootstrap.removeJoinRequest(Earn.seatDir(app).path, target)
        }
        // Runs only after the removal returns, so a throwing removal leaves the list as it was.
        earn = earn.copy(offer = earn.offer.copy(
            requests = earn.offer.requests.filter { r -> r.address != target }))
    }
}
