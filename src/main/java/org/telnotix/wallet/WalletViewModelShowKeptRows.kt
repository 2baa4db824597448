package org.telnotix.wallet

/** The kept history from history.json, or null when the file is absent or
 *  cannot be read or parsed. */
internal fun WalletViewModel.readKeptRows(me: String): List<PaymentRow>? = try {
    val file = java.io.File(app.filesDir, "history.json").takeIf(java.io.File::exists)
    val text = file?.readText()
    if (file == null || text == null) null else parseHistory(text, me)
} catch (e: Throwable) {
    null
}
