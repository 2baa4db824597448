package org.telnotix.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

class HeartbeatPanel(private val activity: MainActivity) {
    @Composable
    fun Content() {
        // Unit key: startHeartbeat runs once when Content enters composition, never on
        // recomposition.
        LaunchedEffect(Unit) {
            activity.vm.startHeartbeat()
        }
        val blocks = activity.vm.beat
        val live = activity.vm.beatLive
        val viewModel = activity.vm
        LiveBlocks(blocks, live, viewModel::openBlock)
    }
}
