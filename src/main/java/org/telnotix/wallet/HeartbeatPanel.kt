/*
 * Shows LiveBlocks from the view model's beat state, and a tap on a block calls openBlock.
 */
package org.telnotix.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

class HeartbeatPanel(private val activity: MainActivity) {
    @Composable
    fun Content() {
        // Keyed on Unit, so the heartbeat starts once each time this enters composition, not on
        // each recomposition.
        LaunchedEffect(Unit) {
            activity.vm.startHeartbeat()
        }
        LiveBlocks(activity.vm.beat, activity.vm.beatLive, activity.vm::openBlock)
    }
}
