package org.telnotix.wallet

import java.io.File

/** Records the current strength and returns the history. */
internal fun recordStrengthHistory(model: WalletViewModel, strength: SeatStrength, now: Long): List<Pair<Long, Int>> =
    StrengthHistory.record(model.app.filesDir, strength.weight, now)
