package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WalletViewModelRefreshInvites(private val model: WalletViewModel, private val seat: Long?, private val me: String, private val now: Long) {
    suspend operator fun invoke() {
        val myCodes = model.ownCodes(seat)
        // Own codes are shown before the slow ask, but only for the current address.
        if (me == model.address) {
            model.earn = model.earn.copy(invites = model.earn.invites.copy(mine = myCodes))
        }
        val (status, stateHash) = try {
            // The ask runs on the IO dispatcher, and the flag clears even if it throws.
            withContext(Dispatchers.IO) { WalletViewModelRefreshInvitesAsk(model)() }
        } finally {
            model.inviteAsking = false
        }
        val answered = status?.let { parseInviteStatus(it) }
        // The address may change during the ask, so a reply for another address is dropped.
        if (me != model.address) return
        if (answered == null || status == null) {
            // Keep the moment the wait began; only the reply detail is updated.
            val since = model.earn.invites.wait?.sinceMs ?: now
            model.earn = model.earn.copy(invites = model.earn.invites.copy(
                    wait = InviteWait(since, stateHash)))
            return
        }
        // Only a reply that parsed is saved.
        InviteStore.saveStatus(model.app, status)
        model.earn = model.earn.copy(invites = model.earn.invites.copy(
                status = answered, answeredAt = System.currentTimeMillis(), wait = null))
        // Our invite code counts as used once the host list shows it taken.
        model.invite.code?.let { code ->
            val used = answered.host.list.any {
                // Only these four host states count as taken.
                it.mark == code.mark && it.state in setOf("asked", "vouching", "running", "done") }
            if (used != model.invite.used) {
                model.invite = model.invite.copy(used = used)
            }
        }
        // Still waiting in line, with no guest and no other ways chosen:
        // the node is started without a press.
        val waiting = inviteWaitLine(model.earn.joinTask, answered,
                model.earn.invites.answeredAt, System.currentTimeMillis())
        val toStart = waiting != null && answered.guest == null && !model.earn.otherWays
        if (toStart) model.earn = model.earn.copy(autoStartNode = true)
    }

}
