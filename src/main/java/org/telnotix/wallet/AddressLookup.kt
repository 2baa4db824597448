package org.telnotix.wallet

import kotlinx.coroutines.CoroutineScope

import org.telnotix.lastNetworkError

// Адрес кошелька, если он открывается; иначе — последняя сетевая ошибка.
internal class AddressLookup(private val viewModel: WalletViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<String?, String?> {
        val address = viewModel.wallet.addressIfOpens()
        // The error is fetched only for a null address; if fetching it fails, both halves are
        // null.
        val err = if (address == null) runCatching { lastNetworkError() }.getOrNull() else null
        return address to err
    }
}
