package org.telnotix.wallet

/**
 * Reads the wallet's backup words, catching any failure into the result.
 */
internal suspend fun WalletViewModel.showBackupRead(): Result<List<String>> = runCatching {
    // A failure comes back as a failed Result instead of being thrown. The core gives no words
    // when it can't read them; its reason is the failure's message.
    wallet.backupWords().also { check(it.size == 24) { lastNetworkErrorOrNull() ?: "the 24 words could not be read back (${it.size})" } }
}
