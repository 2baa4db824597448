package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.telnotix.PlataWallet.NoteResult

/**
 * Sends the ask to its target off the main thread and records the outcome in the ask state.
 */
internal suspend fun WalletViewModel.sendAskLaunch(askState: AskState) {
    // The optional network error adds detail to the failure messages below.
    val (result, networkError) = withContext(Dispatchers.IO) { sendAskCoroutine(askState) }
    val now = System.currentTimeMillis()
    val ask = when (result) {
        // Only a targetless ask sets keptAtMs. A targeted ask keeps the old stamp and replaces
        // that seat's earlier entry, so each seat appears once in asked.
        NoteResult.Kept -> earn.ask.copy(stage = AskStage.Kept,
            keptAtMs = if (askState.target == null) now else earn.ask.keptAtMs, asked = askState.target?.let { t -> earn.ask.asked.filter { it.first != t.seat } + (t.seat to now) } ?: earn.ask.asked, stageMs = now).also { kept ->
            // A kept ask is saved and mirrored into the pick list.
            AskFile.write(app.filesDir, kept)
            earn = earn.copy(pick = earn.pick.copy(asked = kept.asked))
        }
        NoteResult.NotConfirmed -> earn.ask.copy(stage = AskStage.NotConfirmed, stageMs = now)
        NoteResult.Invalid -> earn.ask.copy(stage = AskStage.Failed, reason = "Not sent: ${networkError ?: "check the name and number"}.", stageMs = now)
        NoteResult.Offline -> earn.ask.copy(stage = AskStage.Failed,
            reason = "${askState.who().replaceFirstChar { it.uppercase() }}'s phone not reached${networkError?.let { ": $it" } ?: ""}. Nothing was sent.", stageMs = now)
        NoteResult.NoKey -> earn.ask.copy(stage = AskStage.Failed,
            reason = "${askState.who().replaceFirstChar { it.uppercase() }}'s phone is not ready to receive yet. Nothing was sent: try again later.", stageMs = now)
    }
    // This reads earn after the kept branch updated pick, so that mirror survives. Every outcome
    // stamps stageMs with the same now.
    earn = earn.copy(ask = ask)
}
