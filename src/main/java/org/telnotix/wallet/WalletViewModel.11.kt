package org.telnotix.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletViewModel(app: Application) : AndroidViewModel(app) {

    internal val app: Application = app

    private data class Pending(
        val text: String,
        val from: Long,
        val delta: Long,
        val at: Long,
    )
    private var pending: Pending? = null

    private var inviteAskedAt = 0L
    internal var inviteAsking = false

    internal var unopened = false

    // Returns why the invitation can't be used by this wallet, or null when it can.
    internal suspend fun inviteNotForMe(found: InviteFound): String? {
        if (home.partner || Earn.wasPartner(app, address) ||
            earn.stage is SeatStage.Seated || earn.stage is SeatStage.SeatedElsewhere
        ) {
            return "You are a partner already. An invitation is for someone new."
        }
        if (earn.stage is SeatStage.Waiting) {
            return "Your request to join is on its way already."
        }
        // The disk read runs off the main thread. The in-memory checks above come first, so it is
        // skipped when they already refuse.
        val joining = withContext(Dispatchers.IO) { JoinTasks.read(app.filesDir) }
        if (joining != null) {
            return "Your request to join is on its way already."
        }
        if (ownCodes().any { it.code == found.code }) {
            return "This is your own invitation. Send it to someone."
        }
        return null
    }

    fun clipboardInvitation(text: String) {
        // Clipboard invitations are ignored on the test network.
        if (Network.isTest()) return
        viewModelScope.launch { clipboardInvitationTask(this@WalletViewModel, text) }
    }

    internal suspend fun invitationOpened(found: InviteFound) {
        val refused = inviteNotForMe(found)
        if (refused != null) { setToast(refused); return }
        holdInvitation(found)
        // Invitation screen appears once the user is in the wallet. Nowhere
        // else (backup, restore or the new-wallet screen own the page then).
        if (screen in listOf(
                Screen.FirstBackup, Screen.Backup, Screen.Restore, Screen.Welcome,
            )) {
            setToast("Invitation kept: it shows after this screen.")
            return
        }
        // Without a wallet, or while unopened is set, the invitation stays held and is shown
        // later.
        if (wallet.exists() && !unopened) openEarn()
    }

    fun seeInvitation() {
        openEarn()
    }

    internal fun holdInvitation(found: InviteFound) {
        InviteStore.saveFound(app, found)
        earn = earn.copy(invites = earn.invites.copy(
            found = found, editingCode = false, codeText = "", codeResult = null,
        ))
        setHomeInvitation(found)
    }

    fun forgetInvitation() {
        InviteStore.saveFound(app, null)
        setHomeInvitation(null)
        earn = earn.copy(invites = earn.invites.copy(found = null))
    }

    fun openInviteCode() {
        earn = earn.copy(invites = earn.invites.copy(editingCode = true))
    }

    fun setInviteCode(text: String) {
        // The old result is cleared so it is not shown against the new text.
        earn = earn.copy(invites = earn.invites.copy(codeText = text, codeResult = null))
        viewModelScope.launch { setInviteCodeTask(this@WalletViewModel, text) }
    }

    fun joinInvited() {
        val found = earn.invites.found ?: return
        // A second tap while the join runs must not write another task.
        if (earn.joinTask?.active == true) return
        // The invitation already carries the person's name and note: the joining
        // asks with them without making the person type anything again.
        AskFile.write(app.filesDir, AskState(
            name = found.name, phone = "",
            note = found.note,
        ))
        val task = JoinTask(System.currentTimeMillis(), inviteCode = found.code)
        // Once this task is on disk, inviteNotForMe refuses further invitations, so the held one
        // is dropped right after.
        JoinTasks.write(app.filesDir, task)
        InviteStore.saveFound(app, null)
        setHomeInvitation(null)
        earn = earn.copy(
            torPercent = Network.torPercent(),
            joinTask = task, joinFailed = false, joinDone = null, ask = AskState(),
            invites = earn.invites.copy(found = null),
        )
        // The service starts last, after the task and state it works from are in place.
        JoinService.start(app)
    }

    internal fun refreshInvites(force: Boolean = false) {
        if (Network.isTest() || address.isEmpty()) return
        // A null period means nothing should be asked in the current stage.
        val period = inviteAskEvery(
            earn.stage, earn.joinTask, earn.invites.status, screen == Screen.Invite,
        ) ?: return
        val now = System.currentTimeMillis()
        // Overlapping asks are always refused, even when forced; force only skips the waiting
        // period. The clock starts when an ask begins, so a 60000 ms period asked at t=0 allows
        // the next ask from t=60000.
        if (inviteAsking || (!force && now - inviteAskedAt < period)) return
        inviteAsking = true
        inviteAskedAt = now
        // Address and seat are taken now so the task works with the values of this ask even if
        // they change meanwhile.
        val me = address
        val seat = (earn.stage as? SeatStage.Seated)?.seat
        viewModelScope.launch { refreshInvitesTask(this@WalletViewModel, seat, me, now) }
    }

    fun inviteSomeone() {
        val id = System.currentTimeMillis()
        invite = InviteScreenState(id = id)
        screen = Screen.Invite
        val seat = (earn.stage as? SeatStage.Seated)?.seat
        viewModelScope.launch { inviteSomeoneTask(this@WalletViewModel, seat, id) }
    }

    fun openInvitation(code: MyCode) {
        // Whether the host lists this invitation in a state other than open.
        val resigned = earn.invites.status?.host?.list.orEmpty().any {
            // Any state other than "open", including an unknown one, counts as resigned.
            it.mark == code.mark && it.state != "open"
        }
        invite = InviteScreenState(
            code = code,
            register = if (code.registered) RegisterStage.Done else RegisterStage.NotConfirmed,
            resigned = resigned,
        )
        screen = Screen.Invite
    }

    fun registerInvitation() {
        val code = invite.code ?: return
        // A second register while one runs is ignored.
        if (invite.register == RegisterStage.Running) return
        val id = System.currentTimeMillis()
        invite = invite.copy(
            register = RegisterStage.Running, rotateSince = id,
            revealName = null,
        )
        viewModelScope.launch { registerInvitationTask(this@WalletViewModel, code, id) }
    }

    fun inviteShared(opened: Boolean = true) {
        invite = invite.copy(
            shared = if (opened) "Sharing opened."
                     else "No app to send it with. Copy the code instead.",
        )
    }

    fun inviteCopied() { invite = invite.copy(copied = "Copied.") }

    fun closeInvite() {
        screen = Screen.Earn
        refreshInvites(force = true)
    }

    fun askCancelInvitation(code: MyCode) {
        earn = earn.copy(invites = earn.invites.copy(cancelConfirm = code.code))
    }

    fun keepInvitation() {
        earn = earn.copy(invites = earn.invites.copy(cancelConfirm = null))
    }

    fun cancelInvitation(code: MyCode) {
        // Only one taking back at a time.
        if (earn.invites.cancelling != null) return
        earn = earn.copy(invites = earn.invites.copy(
            cancelConfirm = null,
            cancellingCode = code.code,
            cancelling = code.mark to "Taking it back. Up to two minutes.",
        ))
        viewModelScope.launch { cancelInvitationTask(this@WalletViewModel, code) }
    }

    fun hideGift() {
        InviteStore.hideGift(app)
        earn = earn.copy(invites = earn.invites.copy(giftHidden = true))
    }

}
