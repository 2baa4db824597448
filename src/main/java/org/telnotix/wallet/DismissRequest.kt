package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telnotix.PlataBootstrap

/**
 * Delete a join request from the seat directory. Only the requester's address is handed to
 * [PlataBootstrap.removeJoinRequest]; the result is told with the requester's name.
 */
internal suspend fun WalletViewModel.dismissRequest(r: JoinRequest, address: String) {
    val removed = withContext(Dispatchers.IO) {
        PlataBootstrap.removeJoinRequest(Earn.seatDir(app).path, address)
    }
    // The request leaves the list only when removal reported success; otherwise the list stays as
    // it was.
    earn = earn.copy(
        offer = earn.offer.copy(requests = if (removed) earn.offer.requests - r else earn.offer.requests),
        message = if (removed) "${r.name}'s request deleted. Nothing was sent to them."
        else "Not deleted. Nothing changed: try again.",
    )
}
