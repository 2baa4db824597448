package org.telnotix.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LockButton(onClick: () -> Unit) {
    val c = LocalDesign.current
    Box(
        modifier = Modifier
            .offset(x = 11.dp)
            .size(40.dp)
            .clip(c.shape(6.dp))
            .clickable(
                onClickLabel = "Show your 24 words",
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = "Your 24 words" },
        contentAlignment = Alignment.Center,
    ) {
        val tint = c.text.copy(alpha = 0.7f)
        Canvas(modifier = Modifier.size(17.dp)) {
            // shackle
            val w = size.width
            val stroke = 1.5.dp.toPx()
            // Draws an open polyline with one segment per consecutive pair of points, so fewer
            // than two points draw nothing. The body path repeats its first point to close the
            // rectangle.
            fun seg(vararg pts: Pair<Float, Float>) {
                val path = pts.toList()
                for (i in 0 until path.size - 1) {
                    val a = path[i]; val b = path[i + 1]
                    // Both coordinates are scaled by the width. This only works because the canvas
                    // is square (17dp by 17dp). For example, y 0.46 lands about 7.8dp down.
                    drawLine(tint, Offset(a.first * w, a.second * w), Offset(b.first * w, b.second * w), strokeWidth = stroke)
                }
            }
            // The shackle legs end at y 0.46, the top edge of the body, so the two shapes meet.
            seg(0.3f to 0.46f, 0.3f to 0.20f, 0.4f to 0.06f, 0.6f to 0.06f, 0.7f to 0.20f, 0.7f to 0.46f)
            // body
            seg(0.12f to 0.46f, 0.88f to 0.46f, 0.88f to 1.0f, 0.12f to 1.0f, 0.12f to 0.46f)
            // keyhole stem
            seg(0.5f to 0.64f, 0.5f to 0.82f)
        }
    }
}

/** Full-width text button about post-quantum protection; tapping it opens
 *  an explanatory dialog.
 */
@Composable
private fun QuantumLine() {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    val d = LocalDesign.current
    TextButton(
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            "Post-quantum protected. How it works",
            color = d.textMuted, fontSize = 14.sp,
        )
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text("Done") }
            },
            title = { Text("Post-quantum protection") },
            text = {
                Text(
                    "Your encryption key is post-quantum: PQXDH Hybrid " +
                        "pairs X25519 with ML-KEM-768. Your recovery phrase " +
                        "is encrypted the same way at rest. Parley, the " +
                        "agreement protocol, protects a settled agreement " +
                        "from being forged or tampered with afterwards.",
                )
            },
        )
    }
}

/**
 * Partner label + liveness tint.
 *
 * @return `(label, earnRole)` where `earnRole` is `true` for the founder seat,
 * `null` for a seat that has left or when there is no earning box, and
 * otherwise the liveness reported by [boxWord] for the local earning box.
 */
fun partnerLabel(seat: Long, founder: Boolean, active: Boolean, state: HomeState): Pair<String, Boolean?> {
    return when {
        // Founder is tested before active, so a founder seat is labelled FOUNDER even when active
        // is false.
        founder -> "FOUNDER" to true
        active -> {
            // The elvis `return` leaves partnerLabel itself, not just this branch, so an active
            // partner with no earning box gets a bare "PARTNER n" with a null tint and no liveness
            // word.
            val (word, live) = boxWord(
                state.earning ?: return "PARTNER $seat" to null,
                state.backgroundBlocked,
            )
            "PARTNER $seat \u00b7 ${word.uppercase()}" to live
        }
        else -> "PARTNER $seat \u00b7 LEFT" to null
    }
}
