package org.telnotix.wallet

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Take back one of our invitation codes, then reload our codes and show how it went
 * against the code's mark.
 */
fun WalletViewModel.cancelInvitationTask(code: MyCode) {
    viewModelScope.launch {
        val heard = withContext(Dispatchers.IO) { cancelInviteSent(code) }
        // Our codes for the seat we hold, if any.
        val seated = earn.stage as? SeatStage.Seated
        val owns = ownCodes(seated?.seat)
        // A non-zero result still counts as pending when the reloaded codes already show this code
        // cancelled; only otherwise is a retry asked for.
        val said = when {
            heard == 0 -> "Taken back."
            owns.any { it.code == code.code && it.cancelled } ->
                "Not confirmed yet. It will be told again."
            else -> "Not taken back. Nothing changed: tap Cancel it again."
        }
        // Cancelling is cleared on every outcome, so the row can be tried again.
        earn = earn.copy(invites = earn.invites.copy(
            mine = owns,
            cancelling = null,
            rowNote = code.mark to said,
        ))
        refreshInvites(force = true)
    }
}
