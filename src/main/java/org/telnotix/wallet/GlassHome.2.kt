package org.telnotix.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// One line per pending lock. Without a fixed time the clock is refreshed every 15 s;
// outgoing locks are muted, the others use the positive colour.
@Composable
private fun LockLines(locks: List<SwapLock>, tickMs: Long?) {
    if (locks.isEmpty()) return
    val d = LocalDesign.current
    // Seeded once per entry into composition. A fixed time shows on the first frame, and otherwise
    // the current time does, so nothing waits for the first tick.
    val tick = remember { mutableLongStateOf(tickMs ?: System.currentTimeMillis()) }
    LaunchedEffect(tickMs) {
        // The condition never changes inside one effect, so the loop either never runs or runs
        // until the effect is cancelled when tickMs changes or the composable leaves.
        while (tickMs == null) {
            tick.longValue = System.currentTimeMillis()
            delay(15_000)
        }
    }
    locks.forEach { lock ->
        Spacer(Modifier.height(6.dp))
        // Reading the state here makes each 15 s tick recompose these lines.
        val line = lockLine(lock, tick.longValue)
        Text(line, color = if (lock.out) d.textMuted else d.positive, fontSize = 13.sp)
    }
}

// Status indicator: a coloured dot and a label. Positive when the status is good,
// muted when unknown, negative when it failed; the dot glows unless the status is unknown.
// Tappable when a click handler is given.
@Composable
private fun StatusDot(state: HomeState, onClick: (() -> Unit)? = null) {
    val d = LocalDesign.current
    val (label, ok) = homeStatus(state)
    val color = when (ok) { true -> d.positive; null -> d.textMuted; false -> d.negative }
    // Clipping comes before clickable, so the tap ripple keeps the rounded shape.
    Row(
        Modifier
            .clip(d.shape(4.dp))
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
            else Modifier)
            .padding(start = 10.dp, end = 0.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(7.dp)
                .then(if (ok == null) Modifier else Modifier.shadow(
                    5.dp, ambientColor = color, spotColor = color))
                .background(color)
        )
        Spacer(Modifier.width(8.dp))
        Text(label, color = d.text.copy(alpha = 0.85f), fontSize = 13.sp,
            fontWeight = FontWeight.Medium)
    }
}
