package org.telnotix.wallet

import java.io.File

/** Storico dei payment letto da history.json; fallimento tollerato (null). */
fun fetchHistoryRows(model: WalletViewModel, me: String): List<PaymentRow>? =
    runCatching { model.wallet.history(File(model.app.filesDir, "history.json").path)?.let { parseHistory(it, me) } }.getOrNull()
