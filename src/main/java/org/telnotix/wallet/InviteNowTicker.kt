package org.telnotix.wallet

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

/** Publishes the current time once a second while the screen is moving
 *  and no fixed now was given. */
internal suspend fun ProduceStateScope<Long>.inviteNowTicker(moving: Boolean, nowMs: Long?) { while (moving && nowMs == null) { value = System.currentTimeMillis(); delay(1000) } }
