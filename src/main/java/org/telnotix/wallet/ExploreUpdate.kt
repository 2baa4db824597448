package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches off the main thread, then applies the parsed answer or shows why there was none.
internal suspend fun exploreUpdate(
    model: WalletViewModel,
    apply: (ExplorerState, Any) -> ExplorerState,
    parse: (String) -> Any,
    call: () -> String?,
) {
    val (answer, reason) = withContext(Dispatchers.IO) { exploreFetch(call) }
    model.explorer = if (answer != null) {
        // parse runs on the caller's context, not on IO.
        apply(model.explorer.copy(loading = false), parse(answer))
    } else {
        // With no answer, earlier explorer data stays and error comes from reason.
        model.explorer.copy(loading = false, error = model.noAnswer(reason))
    }
}
