/*
 * Writes wall-clock milliseconds into a shared Compose long state every second until the running
 * coroutine is cancelled.
 */
package org.telnotix.wallet

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

// Refreshes the shared clock state once a second.
class NowTicker(private val nowDelegate: MutableLongState) {
  private var now: Long by nowDelegate

  suspend operator fun invoke() {
    while (true) {
      // Waiting first means the state keeps its starting value for the first second.
      delay(1_000L)
      now = System.currentTimeMillis()
    }
  }
}
