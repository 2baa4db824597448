package org.telnotix.wallet

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/** Make an invite code for the seat and show it as soon as it appears among your codes. */
internal suspend fun WalletViewModel.inviteSomeone(seat: Long?, tap: Long) {
    // Any code missing from this snapshot counts as the new one.
    val before = ownCodes(seat).map { it.code }.toSet()
    // Make the code meanwhile, and poll your codes so a new one shows before the making returns.
    val made = viewModelScope.async(Dispatchers.IO) { makeInvite(this@inviteSomeone, seat) }
    // Polling stops once making finishes, a newer tap takes over, or a code is shown.
    while (made.isActive && invite.tapAt == tap && invite.code == null) {
        delay(300)
        val fresh = ownCodes(seat).firstOrNull { it.code !in before }
        if (fresh != null) {
            val now = System.currentTimeMillis()
            if (invite.tapAt == tap) {
                invite = invite.copy(
                    code = fresh,
                    madeMs = now - tap,
                    registerSince = now,
                )
            }
        }
    }
    val result = made.await()
    val parsed = result?.let(::parseMade)
    val codes = ownCodes(seat)
    earn = earn.copy(invites = earn.invites.copy(mine = codes))
    // Codes are refreshed even for a stale tap. Only the invite state belongs to the latest tap.
    if (invite.tapAt != tap) return
    val now = System.currentTimeMillis()
    val match = parsed?.let { p -> codes.find { it.code == p.first } }
    invite = if (parsed == null || match == null) {
        invite.copy(failed = "The code could not be saved on this phone. Nothing was sent.")
    } else {
        // Time counts from when polling first showed the code, or from the tap if it never did.
        val startedAt = invite.registerSince.takeIf { it > 0L } ?: tap
        invite.copy(
            code = match,
            madeMs = invite.madeMs ?: (now - tap),
            register = if (parsed.second == 0) RegisterStage.Done else RegisterStage.NotConfirmed,
            registerSince = startedAt,
            registerMs = now - startedAt,
        )
    }
    refreshInvites(true)
}
