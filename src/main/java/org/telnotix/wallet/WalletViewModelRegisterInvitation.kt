package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telnotix.PlataInvites

/** Registers the shown invitation through the founder relay, refreshes the own codes and,
 *  if the same code is still on screen, records whether the registration was confirmed.
 *  A missing relay or a failed registration counts as result code 2. */
internal suspend fun WalletViewModel.registerInvitationCoroutine(shown: MyCode, since: Long) {
    // Any exception or missing relay yields 2; only 0 later marks the stage Done.
    val result = withContext(Dispatchers.IO) {
        Network.founderRelay(app)?.let { relay ->
            runCatching { PlataInvites.register(relay, genesisFile.path, walletPath) }
                .getOrDefault(2)
        } ?: 2
    }
    // Runs before the screen check, so own codes refresh even after the code changed.
    earn = earn.copy(
        invites = earn.invites.copy(
            mine = ownCodes(
                (earn.stage as? SeatStage.Seated)?.seat
            )
        )
    )
    if (invite.code?.code != shown.code) return // another code is on screen by now
    // With since 1000 and now 4500, registerMs is 3500.
    invite = invite.copy(
        register = if (result == 0) RegisterStage.Done
        else RegisterStage.NotConfirmed,
        registerMs = System.currentTimeMillis() - since,
    )
}
