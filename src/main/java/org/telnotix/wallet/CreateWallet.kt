package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the new wallet's address and its 24 backup words in the background. On success the first
 * backup screen shows the words; on failure the error says why.
 */
internal suspend fun WalletViewModel.createWalletTask() {
    val made = withContext(Dispatchers.IO) {
        runCatching {
            val address = wallet.address()
            val words = wallet.backupWords()     // to SHOW: 24 words
            // A wrong word count throws here, so it takes the same failure path and message as any
            // other read error.
            check(words.size == 24) { "the 24 words could not be read back (${words.size})" }
            address to words
        }
    }
    // Cleared before either branch, so a failure also ends the creating state.
    creating = false
    made.onSuccess { (a, w) ->
        address = a
        words = w
        screen = Screen.FirstBackup
    }.onFailure { e ->
        // A reason from lastNetworkErrorOrNull comes first; otherwise the exception's message or its type.
        val before = withContext(Dispatchers.IO) { lastNetworkErrorOrNull() }
        val why = before ?: e.message ?: e::class.java.simpleName
        createError = "Wallet not made: $why. Nothing was saved. Tap again."
    }
}
