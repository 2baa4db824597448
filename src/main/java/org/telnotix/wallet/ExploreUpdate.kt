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
    val (res, msg) = withContext(Dispatchers.IO) { exploreFetch(call) }
    model.explorer = if (res != null) {
        // parse runs on the caller's context, not on IO.
        apply(model.explorer.copy(loading = false), parse(res))
    } else {
        // With no answer, earlier explorer data stays and error comes from msg.
        model.explorer.copy(loading = false, error = model.noAnswer(msg))
    }
}
