package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope

import org.telnotix.lastNetworkError

// The wallet's address if it opens; otherwise the last network error.
internal class AddressLookup(private val viewModel: WalletViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<String?, String?> {
        val address = viewModel.wallet.addressIfOpens()
        // The error is fetched only for a null address; if fetching it fails, both halves are
        // null.
        val err = if (address == null) runCatching { lastNetworkError() }.getOrNull() else null
        return address to err
    }
}
