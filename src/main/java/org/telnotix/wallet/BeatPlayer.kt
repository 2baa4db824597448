package org.telnotix.wallet

import kotlin.collections.ArrayDeque

// Plays the recent-blocks panel one beat per agreed height, and fills in heights it did not play from the chain's blocks.
class BeatPlayer(private val keep: Int = 10) {
    var newest = 0L
        private set
    private var playing: BlockTrace? = null
    private var startedAt = 0L
    private val queue = ArrayDeque<BlockTrace>()
    private val finals = mutableListOf<LiveBlock>()

    fun offer(traces: List<BlockTrace>) {
        // Only heights above newest are taken, so newest never decreases and a repeated trace is
        // dropped.
        val fresh = traces.filter { it.height > newest }.sortedBy { it.height }
        if (fresh.isEmpty()) return
        newest = fresh.last().height
        queue.addAll(fresh)
        // A height coming back to the relay is no longer settled: this beat plays it again.
        finals.removeAll { it.height >= fresh.first().height }
    }

    // Seeds the panel with the newest blocks, only while nothing has been played or queued yet.
    fun seed(blocks: List<LiveBlock>) {
        if (finals.isNotEmpty() || playing != null || queue.isNotEmpty()) return
        finals += blocks.distinctBy { it.height }.sortedByDescending { it.height }.take(keep)
    }

    fun fill(blocks: List<LiveBlock>, nowMs: Long) {
        // A beat that has played out is settled once the chain shows a newer block.
        val run = playing
        // Settles a played-out beat only when nothing is queued and the chain already shows a
        // newer height.
        if (run != null && nowMs - startedAt >= run.agreedMs + FINAL_AFTER_AGREED_MS && queue.isEmpty()
            && blocks.any { it.height > run.height }) { done(run); playing = null }
        // While a beat is in flight, its height and anything above it are not filled from the chain.
        val inFlight = playing?.height
        val have = finals.map { it.height }.toSet() + queue.map { it.height } + listOfNotNull(inFlight)
        val fill = blocks
            .filter { it.height !in have && (inFlight == null || it.height < inFlight) }
            .distinctBy { it.height }
        if (fill.isEmpty()) return
        finals += fill
        if (finals.size > 1) finals.sortByDescending { it.height }
        while (finals.size > keep) finals.removeAt(finals.size - 1)
    }

    // A visible gap among the heights shown here.
    fun missing(): Boolean {
        val all = (finals.map { it.height } + listOfNotNull(playing?.height)).sortedDescending()
        // Heights 12 and 10 with no 11 between them count as a gap.
        return all.zipWithNext().any { (newer, older) -> newer - older > 1 }
    }

    private fun done(t: BlockTrace) {
        // A height already filled from the chain keeps its chain entry.
        if (finals.any { it.height == t.height }) return
        finals += LiveBlock(t.height, t.proposer, t.payments)
        if (finals.size > 1) finals.sortByDescending { it.height }
        while (finals.size > keep) finals.removeAt(finals.size - 1)
    }

    fun frame(nowMs: Long): BeatFrame {
        // When the backlog runs away, settle everything but the newest two at once.
        if (queue.size > 2) {
            playing?.let { done(it) }; playing = null
            while (queue.size > 2) done(queue.removeFirst())
        }
        val cur = playing
        // A beat holds the panel for agreedMs plus 400 ms, so with agreedMs 1200 the next starts
        // 1600 ms later.
        if ((cur == null || nowMs - startedAt >= cur.agreedMs + FINAL_AFTER_AGREED_MS) && queue.isNotEmpty()) {
            cur?.let { done(it) }
            playing = queue.removeFirst()
            startedAt = nowMs
        }
        return BeatFrame(playing, nowMs - startedAt, finals.toList())
    }
}
