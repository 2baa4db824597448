/*
 * Turns heartbeat JSON into BlockTrace records and draws them as a live block timeline in Compose.
 * LiveBlocks reads the wall clock every 100 ms and asks the BeatPlayer for a BeatFrame at that
 * instant. LiveBlocksView then shows the playing block as six steps built by beatSteps, followed
 * by the finished blocks as rows that fade and drop into place. The only state kept here is that
 * clock reading, plus per-row and per-badge animation values.
 */
package org.telnotix.wallet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.Locale

// The network's heartbeat: one block at a time, with the numbers a user is
// meant to see.

const val FINAL_AFTER_AGREED_MS = 400L

/** Parse the heartbeat JSON into traces. */
fun parseHeartbeat(json: String): List<BlockTrace> {
    // Any missing or mistyped field makes org.json throw JSONException, so one bad trace fails the
    // whole list instead of being skipped.
    val arr = JSONObject(json).getJSONArray("traces")
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Vote times are kept in arrival order as given; beatSteps sorts them itself.
        val votes = o.getJSONArray("votes_ms")
        BlockTrace(
            height = o.getLong("height"),
            proposer = o.getLong("proposer"),
            payments = o.getInt("payments"),
            leaderMs = o.getLong("leader_ms"),
            blockMs = o.getLong("block_ms"),
            votesMs = (0 until votes.length()).map { votes.getLong(it) },
            members = o.getInt("members"),
            agreedMs = o.getLong("agreed_ms"),
            finalMs = o.getLong("final_ms"),
        )
    }
}

/**
 * Zero gets its own wording and one takes the singular; every other value, negatives included, is
 * printed with "payments".
 */
fun paymentsWord(n: Int) = when (n) {
    0 -> "no payments"
    1 -> "1 payment"
    else -> "$n payments"
}

/** The six spine events, with this block's times and progress at [elapsedMs]. */
fun beatSteps(t: BlockTrace, elapsedMs: Long): List<BeatStep> {
    // Takes the earliest votes, at most members of them, and keeps at least one even if members is
    // 0. For example, votes [300, 120, 250] with 2 members give [120, 250].
    val voted = t.votesMs.sorted().take(t.members.coerceAtLeast(1))
    // With the votes above and elapsedMs 200, only 120 has arrived, so votesSoFar is 1.
    val votesSoFar = voted.count { it <= elapsedMs }
    // The last step lights up a fixed delay after agreement.
    val executedMs = t.agreedMs + FINAL_AFTER_AGREED_MS
    // The vote step shows the time of the latest vote counted so far. Before any vote arrives,
    // getOrNull(-1) is null, so it falls back to the first vote, or to agreedMs if there are no
    // votes.
    val defs = listOf(
        "New round opens" to 0L,
        "Leader drawn: partner ${t.proposer}" to t.leaderMs,
        "Block sent: ${paymentsWord(t.payments)}" to t.blockMs,
        "Votes: $votesSoFar of ${t.members} partners" to
            (voted.getOrNull(votesSoFar - 1) ?: voted.firstOrNull() ?: t.agreedMs),
        "Agreed" to t.agreedMs,
        "Final: can never be undone" to t.finalMs,
    )
    // These anchors decide when each step lights up, which is separate from the times shown. The
    // vote step lights at the first vote. The final step lights at agreedMs + 400, while still
    // showing finalMs; for example, agreedMs 900 lights it at 1300.
    val anchors = listOf(0L, t.leaderMs, t.blockMs, voted.firstOrNull() ?: t.agreedMs, t.agreedMs, executedMs)
    // Collects every step whose anchor has been reached. A negative elapsedMs reaches none, not
    // even the 0 anchor.
    val done = anchors.indices.filter { elapsedMs >= anchors[it] }
    // The highest reached index is the current step, or null when nothing is reached yet.
    val now = done.lastOrNull()
    // The last step is never "now": it only marks that the block is final.
    return defs.mapIndexed { i, (label, atMs) -> BeatStep(label, atMs, i in done, now == i && i < defs.lastIndex) }
}

/**
 * Negative times print as 0. Locale.US keeps the dot as decimal separator, so 1240 ms prints "1.2
 * s".
 */
fun stepTime(ms: Long) = String.format(Locale.US, "%.1f s", ms.coerceAtLeast(0).toDouble() / 1000.0)

@Composable
fun LiveBlocks(player: BeatPlayer, live: Boolean, onBlock: (Long) -> Unit) {
    // Resnapshot ten times a second for smooth step reveals.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on player, so passing a new player restarts the ticker. The loop is cancelled when
    // this composable leaves the tree.
    LaunchedEffect(player) {
        while (true) {
            now = System.currentTimeMillis()
            delay(100)
        }
    }
    // Each change of now recomposes this line, so the frame is rebuilt up to ten times a second.
    LiveBlocksView(player.frame(now), live, onBlock)
}

@Composable
fun LiveBlocksView(frame: BeatFrame, live: Boolean, onBlock: (Long) -> Unit) {
    val d = LocalDesign.current
    // The header and step card appear only while a block is playing.
    frame.playing?.let { t ->
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("NEWEST BLOCK", fontSize = 12.sp, letterSpacing = 2.sp, color = d.textMuted, modifier = Modifier.weight(1f))
            if (live) LiveMark()
        }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth().plate(d, raised = true).padding(horizontal = 18.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "Block ${formatCount(t.height)}", fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
                    color = d.text, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f),
                )
                // The clock is clamped to 0..finalMs, so it never shows negative time and stops
                // once the block is final.
                Text(
                    stepTime(frame.elapsedMs.coerceIn(0, t.finalMs)), fontSize = 13.sp,
                    color = d.textMuted, fontFamily = FontFamily.Monospace,
                )
            }
            Spacer(Modifier.height(10.dp))
            beatSteps(t, frame.elapsedMs).forEach { s ->
                BeatLine(s)
            }
        }
    }

    if (frame.finals.isNotEmpty()) {
        Spacer(Modifier.height(18.dp))
        Text("LATEST BLOCKS", fontSize = 12.sp, letterSpacing = 2.sp, color = d.textMuted)
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth().plate(d).padding(horizontal = 16.dp, vertical = 4.dp)) {
            frame.finals.forEachIndexed { i, fb ->
                if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                // Keying by height lets each row keep its own animation as the list shifts, so
                // only newly added blocks play the drop.
                key(fb.height) { DroppingRow(fb, onBlock) }
            }
        }
    }
}

@Composable
private fun BeatLine(step: BeatStep) {
    StepLine(
        title = step.label,
        state = when {
            step.now -> StepState.Now
            step.on -> StepState.Done
            else -> StepState.Later
        },
        time = stepTime(step.atMs),
    )
}

@Composable
private fun DroppingRow(block: LiveBlock, onBlock: (Long) -> Unit) {
    val d = LocalDesign.current
    // Each keyed row starts fully hidden at 0.
    val drop = remember { Animatable(0f) }
    // A Unit key runs this once for the row's lifetime, so recompositions do not replay it.
    LaunchedEffect(Unit) { drop.animateTo(1f, tween(500)) }
    // At 0 the row is invisible and 14 dp higher; halfway through it is at alpha 0.5 and -7 dp; at
    // 1 it rests in place.
    Row(
        Modifier.fillMaxWidth()
            .alpha(drop.value)
            .offset(y = (-14f * (1f - drop.value)).dp)
            .clickable { onBlock(block.height) }
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            formatCount(block.height), fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            color = d.text, fontFamily = FontFamily.Monospace, modifier = Modifier.width(92.dp),
        )
        // Capitalises the first letter, so 0 payments reads "No payments".
        Text(
            "${paymentsWord(block.payments).replaceFirstChar { it.uppercase() }}  ·  leader ${block.proposer}",
            fontSize = 14.sp, color = d.textMuted, modifier = Modifier.weight(1f),
        )
        Text("FINAL", fontSize = 11.sp, letterSpacing = 1.sp, color = d.positive)
    }
}

@Composable
private fun LiveMark() {
    val d = LocalDesign.current
    // The dot's alpha swings between 0.3 and 1, taking 600 ms each way before reversing, for as
    // long as the badge is shown.
    val pulse = rememberInfiniteTransition("live").animateFloat(
        0.3f, 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "pulse",
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).alpha(pulse.value).background(d.positive))
        Spacer(Modifier.width(6.dp))
        Text("LIVE", fontSize = 11.sp, letterSpacing = 2.sp, color = d.textMuted)
    }
}
