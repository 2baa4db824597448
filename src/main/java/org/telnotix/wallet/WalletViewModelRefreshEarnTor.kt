package org.telnotix.wallet

import org.telnotix.PlataTor

internal class WalletViewModelRefreshEarnTor {
    // Any failure while reading Tor's progress means there is nothing to report.
    suspend operator fun invoke(): Pair<Int?, String?>? =
            runCatching {
                // If either call fails, both values are dropped, never a partial pair.
                PlataTor.percent() to PlataTor.detail()
            }.getOrNull()

}
