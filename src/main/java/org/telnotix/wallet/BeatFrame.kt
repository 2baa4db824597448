package org.telnotix.wallet

// What the recent blocks panel is drawing at one instant.
data class BeatFrame(
    val playing: BlockTrace?,    // the beat being played now
    val elapsedMs: Long,         // how far into `playing` we are
    val finals: List<LiveBlock>, // settled blocks, newest first
)
