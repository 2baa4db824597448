package org.telnotix.wallet

import org.telnotix.lastNetworkError

// Runs the call, then reads the last network error once it has returned.
internal suspend fun exploreFetch(call: () -> String?): Pair<String?, String?> {
    val answer = call()
    // Must follow call(); read earlier, it would not match this call.
    val error = lastNetworkError()
    return answer to error
}
