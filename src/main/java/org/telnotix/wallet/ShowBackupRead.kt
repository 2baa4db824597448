package org.telnotix.wallet

/**
 * Reads the wallet's backup words, catching any failure into the result.
 */
internal suspend fun WalletViewModel.showBackupRead(): Result<List<String>> = runCatching {
    // A failure comes back as a failed Result instead of being thrown.
    wallet.backupWords()
}
