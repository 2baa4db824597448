package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.telnotix.lastNetworkError

/** Load the volunteer list to pick from. */
internal suspend fun WalletViewModel.loadVolunteersTask() {
    val (list, note) = withContext(Dispatchers.IO) {
        // A thrown error and a null answer both give a null list. The note is read right after the
        // call.
        runCatching { explorerClient.volunteers()?.let(::parseVolunteers) }.getOrNull() to lastNetworkError()
    }
    // Keep an already-loaded list on a failed refresh.
    val current = earn.pick
    earn = earn.copy(pick = current.copy(
        loading = false,
        list = list ?: current.list,
        epoch = earnEpoch,
        error = if (list == null) "No answer${if (note != null) ": $note" else ""}. Try again in a moment." else null,
    ))
}
