package org.telnotix.wallet

import org.telnotix.Balance

/** Whether a table reading has caught up to a nonce we have already seen. */
internal suspend fun isNewerNonce(b: Balance, nonce: Long): Boolean = b.nonce > nonce
