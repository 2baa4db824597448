/*
 * LearnCard shows one fact from LEARN at a time and advances it every 8 seconds or on a tap. A
 * single saveable index drives the counter, the fact text and the timer. Whenever the index
 * changes, the keyed effect starts a fresh 8-second wait, so manual and automatic steps share one
 * path.
 */
package org.telnotix.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

const val PROTECTED_LINE = "Protected against quantum computers."

/**
 * The card cycles through these facts in list order, and the list size sets both the wrap-around
 * and the total shown in the counter. Adding or reordering entries changes which fact a given
 * start time maps to.
 */
val LEARN = listOf(
    "Every payment is signed with Falcon, a signature chosen by NIST to resist quantum computers.",
    "A large quantum computer could crack the keys behind most of today's digital signatures.",
    "Bitcoin and most banks use signatures a quantum computer could break. Plata is post-quantum from its first block.",
    "What is recorded today can be attacked later. Experts call it \"harvest now, decrypt later\".",
    "Your 24 words never leave this phone. Nobody can move your PLATA without them.",
    "Payments take about 10 seconds: many phones check and vote on each one, so no single phone can change it.",
    "Each block is sealed with SHA-3. Changing one payment would break every block after it.",
    "Vouch requests are sealed with ML-KEM, post-quantum encryption. Only their reader can open them.",
    "Plata connects privately: nobody on the network sees your internet address.",
    "Plata adds a post-quantum lock (ML-KEM) to its private connection.",
    "A final payment stays final: undoing it would mean voting twice, and the network removes any partner who does.",
)

/** One fact at a time, 8 seconds each. The starting fact comes from the current
 *  time and is shown immediately, then the card only moves forward - tapping skips
 *  ahead, and without a tap it walks through everything in the order of LEARN. */
@Composable
fun LearnCard(modifier: Modifier = Modifier) {
    // The starting fact is whole seconds since the epoch modulo the list size. For example, at
    // 1_700_000_005_000 ms that gives 1_700_000_005 % 11 = 0, so the first fact shows as "1 / 11".
    // rememberSaveable keeps the index across recreation, so the start is not picked again.
    var index by rememberSaveable { mutableIntStateOf((System.currentTimeMillis() / 1000 % LEARN.size).toInt()) }
    // Restart the clock on every change, taps included.
    LaunchedEffect(index) {
        // Keying the effect on index cancels the pending wait whenever index changes, so only one
        // timer is ever running.
        delay(8_000)
        // The modulo wraps the last fact back to the first, so index 10 becomes 0 with 11 facts.
        index = (index + 1) % LEARN.size
    }
    Surface(modifier = modifier.fillMaxWidth(), shape = cardShape(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "DID YOU KNOW",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, letterSpacing = 1.5.sp,
                    modifier = Modifier.weight(1f)
                )
                // Position of the current fact, 1-based.
                Text(
                    "${index + 1} / ${LEARN.size}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(LEARN[index], color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, lineHeight = 22.sp)
            // A tap uses the same step as the timer. Because index changes, the effect relaunches
            // and the new fact gets a full 8 seconds.
            TextButton(
                onClick = { index = (index + 1) % LEARN.size },
                contentPadding = PaddingValues(0.dp)
            ) { Text("›  GOT IT") }
        }
    }
}
