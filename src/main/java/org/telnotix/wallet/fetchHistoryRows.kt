package org.telnotix.wallet

import java.io.File

/** The payment history read from history.json; a failure is tolerated (null). */
fun fetchHistoryRows(model: WalletViewModel, me: String): List<PaymentRow>? =
    runCatching { model.wallet.history(File(model.app.filesDir, "history.json").path)?.let { parseHistory(it, me) } }.getOrNull()
