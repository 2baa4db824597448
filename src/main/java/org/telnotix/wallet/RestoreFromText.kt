/*
 * Hands the text to the wallet's restore call and returns its result unchanged.
 */
package org.telnotix.wallet

internal suspend fun restoreFromText(model: WalletViewModel, text: String): String? =
    model.wallet.restore(text)
