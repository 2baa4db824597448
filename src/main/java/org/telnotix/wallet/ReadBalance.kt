/*
 * Reads one wallet balance snapshot; readBalanceOnIo runs it off the main thread.
 */
package org.telnotix.wallet

import org.telnotix.Balance
import org.telnotix.PlataWallet

internal suspend fun readBalance(w: PlataWallet): Balance? = w.balance()
