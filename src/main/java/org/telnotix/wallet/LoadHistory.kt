package org.telnotix.wallet

import java.io.File

internal fun loadHistory(model: WalletViewModel, me: String): List<PaymentRow>? =
    try {
        // A null from history() also yields null rather than an empty list.
        model.wallet.history(File(model.app.filesDir, "history.json").path)
            ?.let { parseHistory(it, me) }
    } catch (e: Throwable) {
        // History that cannot be read yields no rows.
        null
    }
