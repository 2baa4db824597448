package org.telnotix.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletViewModel(private val app: Application) : AndroidViewModel(app) {
    private var pending: Pending? = null

    /** Opens the ask form addressed to the picked volunteer, keeping the stored keep time. */
    fun pickVolunteer(v: Volunteer) {
        // Read before the ask is rebuilt from the file, because the rebuilt ask would otherwise
        // replace the stored keep time.
        val keptAtMs = earn.ask.keptAtMs
        setEarn(earn.copy(
            ask = shownAsk(AskFile.read(app.filesDir), earn.joinTask).copy(open = true, volunteer = v, keptAtMs = keptAtMs),
        ))
    }

    fun closeAsk() {
        // The typed name, contact and text are kept.
        val ask = earn.ask.copy(open = false, stage = AskStage.Idle, volunteer = null)
        setEarn(earn.copy(
            ask = ask,
        ))
    }

    fun loadVolunteers() {
        // Only one load runs at a time.
        if (earn.pick.loading) return
        val existing = earn.pick
        // The asked list is reread from the file and any earlier error is cleared before loading.
        setEarn(earn.copy(pick = existing.copy(loading = true, asked = AskFile.read(app.filesDir).asked, error = null)))
        viewModelScope.launch { loadVolunteersTask(this@WalletViewModel) }
    }

    /** Reloads the saved offer, its join requests and whether the network already lists this seat. */
    private suspend fun refreshOffer(info: SeatInfo, epoch: Long) {
        val vouchInDays = info.vouchInDays.toInt()
        val seatDir = Earn.seatDir(app)
        val (identity, requests, volunteers) = withContext(Dispatchers.IO) { readOffer(seatDir) }
        val existing = earn.offer
        // Null when no volunteer list could be read.
        val listed = volunteers?.any { it.seat == info.seat && it.nickname == identity.first }
        setEarn(earn.copy(
            offer = existing.copy(
                vouchInDays = vouchInDays,
                saved = identity.first.isNotEmpty(),
                // While the form is being edited, the typed values win over the saved ones.
                nickname = if (existing.editing) existing.nickname else identity.first,
                region = if (existing.editing) existing.region else identity.second,
                steps = if (listed == true && existing.steps != null) offerSteps(true) else existing.steps,
                requests = requests,
            ),
        ))
    }

    private fun offerSteps(announced: Boolean): List<ProgressStep> = listOf(
        ProgressStep("Saved on this phone", null, StepState.Done),
        ProgressStep(
            "Announced to the network",
            if (announced) "People waiting now see you." else "Within about 10 minutes, while it earns.",
            if (announced) StepState.Done else StepState.Now,
        ),
    )

    fun toggleOffer(on: Boolean) {
        val existing = earn.offer
        if (on) {
            setEarn(earn.copy(
                offer = existing.copy(editing = true, steps = null),
            ))
        } else {
            viewModelScope.launch { toggleOfferTask(this@WalletViewModel, existing) }
        }
    }

    /** A null field keeps its current value. */
    fun setOffer(nickname: String? = null, region: String? = null) {
        val existing = earn.offer
        setEarn(earn.copy(
            offer = existing.copy(nickname = nickname ?: existing.nickname, region = region ?: existing.region),
        ))
    }

    fun editOffer() {
        setEarn(earn.copy(offer = earn.offer.copy(editing = true, steps = null)))
    }

    fun saveOffer() {
        val existing = earn.offer
        // Nothing is saved while the form reports a problem.
        if (offerProblem(existing) != null) return
        viewModelScope.launch { saveOfferTask(this@WalletViewModel, existing) }
    }

    /** Keeps a note typed for a join request, keyed by the request's address. */
    fun requestNote(r: JoinRequest, text: String) {
        // Only one note is kept; typing for another request replaces it.
        setEarn(earn.copy(
            offer = earn.offer.copy(note = r.address to text),
        ))
    }

    /** Ask before dropping a request. */
    fun askDismissRequest(address: String) =
        setEarn(earn.copy(offer = earn.offer.copy(note = null, confirming = address)))

    fun cancelDismissRequest() =
        setEarn(earn.copy(offer = earn.offer.copy(confirming = null)))

    fun dismissRequest(address: String) {
        // An address not among the current requests is ignored.
        val request = earn.offer.requests.firstOrNull { it.address == address } ?: return
        viewModelScope.launch { dismissRequestTask(this@WalletViewModel, request, address) }
    }

    fun vouchRequest(r: JoinRequest) {
        setEarn(earn.copy(
            vouchAsk = true, vouchTarget = r.address, notice = null,
        ))
    }

    /** A null field keeps its current value. */
    fun setAsk(name: String? = null, contact: String? = null, text: String? = null) {
        val existing = earn.ask
        val edited = existing.copy(
            name = name ?: existing.name,
            contact = contact ?: existing.contact,
            text = text ?: existing.text,
        )
        setEarn(earn.copy(
            ask = edited,
        ))
    }

    /** Saves the ask to disk, then sends it; ignored while a send is running or the form has a problem. */
    fun sendAsk() {
        val ask = earn.ask
        if (ask.stage == AskStage.Sending || askProblem(ask) != null) return
        // Written before the state changes, so the ask stays on disk even if the send fails.
        AskFile.write(app.filesDir, ask)
        // The task gets the snapshot taken before this change, with its old stage and error.
        setEarn(earn.copy(ask = ask.copy(open = false, stage = AskStage.Sending, error = null, sentAtMs = System.currentTimeMillis())))
        viewModelScope.launch {
            sendAskTask(this@WalletViewModel, ask)
        }
    }

    fun askVouch() {
        setEarn(earn.copy(
            vouchAsk = true, notice = null,
        ))
    }

    fun answerVouch() {
        setEarn(earn.copy(
            vouchAsk = false,
        ))
    }

    fun answerRequestVouch(yes: Boolean) {
        val address = earn.vouchTarget ?: return
        // The target is cleared before the answer is checked, so answering no also drops it.
        setEarn(earn.copy(
            vouchAsk = false, vouchTarget = null,
        ))
        if (!yes) return
        // This returns early if a signing is already busy, but the task on the next line is
        // launched either way.
        vouch(address)
        viewModelScope.launch { answerRequestVouchTask(this@WalletViewModel, address) }
    }

    fun vouch(address: String) {
        // Only one signing runs at a time; a second call while busy does nothing.
        if (earn.busy) return
        setEarn(earn.copy(
            busy = true, notice = "Signing and sending your vouch: a few seconds...",
        ))
        viewModelScope.launch {
            vouchTask(this@WalletViewModel, address)
        }
    }

    fun leave() {
        if (earn.busy) return
        val pending = earn.joinTask
        // A join request that was never sent is simply dropped locally.
        if (pending != null && earn.stage == SeatStage.NotAsked && pending.joinSentAt == null) {
            JoinTasks.clear(app.filesDir)
            setEarn(earn.copy(
                joinTask = null, notice = "Request cancelled. Nothing was sent.",
            ))
            return
        }
        val was = earn.stage
        // Seated elsewhere also counts as seated for the wording of the notice.
        val seated = was is SeatStage.Seated || was is SeatStage.SeatedElsewhere
        val note = if (seated) "Stopping: a few seconds..." else "Withdrawing: a few seconds..."
        setEarn(earn.copy(busy = true, notice = note))
        viewModelScope.launch {
            leaveTask(this@WalletViewModel, seated)
        }
    }

    /** Remembers the balance a change is expected from and shows the label until it lands. */
    private fun expect(label: String, amountChange: Long) {
        // With no known balance there is nothing to compare against, so no change is recorded and
        // no label is shown.
        val baseline = home.units ?: return
        // Replaces any earlier expected change.
        pending = Pending(label, baseline, amountChange, System.currentTimeMillis())
        setHome(
            home.copy(
                outcome = label,
            ),
        )
        refreshSoon()
    }
}
