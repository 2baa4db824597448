package org.telnotix.wallet

import java.io.File

/** Registra la forza attuale e ritorna lo storico. */
internal fun recordStrengthHistory(model: WalletViewModel, strength: SeatStrength, now: Long): List<Pair<Long, Int>> =
    StrengthHistory.record(model.app.filesDir, strength.weight, now)
