package org.telnotix.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast

/**
 * True while an invitation is under way: we were invited, a guest or hosted invite is
 * still open or running, or one of our codes is neither cancelled nor expired.
 */
fun inviteWatch(
    last: InviteStatus?,
    codes: List<MyCode>,
    invited: Boolean,
    now: Long,
): Boolean {
    if (invited) return true
    val guest = last?.guest?.state
    // With no status, or no guest part, guest is null and matches none of these states. "open" is
    // checked only for hosted invites.
    if (guest in setOf("asked", "vouching", "running")) return true
    val hosted = last?.host?.list.orEmpty()
    if (hosted.any { it.state in setOf("open", "asked", "vouching", "running") }) return true
    // A code counts as live up to and including the millisecond in validUntilMs.
    if (codes.any { !it.cancelled && now <= it.validUntilMs }) return true
    return false
}

/** Milliseconds as seconds with one decimal, e.g. "1.3 s". */
private fun tenths(ms: Long): String =
    String.format(Locale.US, "%.1f s", ms.coerceAtLeast(0L) / 1000.0)

/** Milliseconds as whole seconds, e.g. "12 s". */
private fun whole(ms: Long): String = "${ms.coerceAtLeast(0L) / 1000} s"

/**
 * The steps of an invitation: made on this phone, registered with the network, and
 * used by the person invited. The running step shows the seconds counted so far.
 */
fun inviteSteps(s: InviteScreenState, now: Long): List<ProgressStep> {
    val made = s.code != null
    // A failure is shown even when a code exists, so it is checked before made. The running time
    // is cut down to whole seconds and never goes below zero: 12,999 ms after the tap reads "12
    // s".
    val creating =
        if (s.failed != null) ProgressStep(
            "Not made", s.failed, StepState.Failed)
        else if (made) ProgressStep(
            "Made on this phone", state = StepState.Done,
            detail = s.madeMs?.let { tenths(it) } ?: s.code?.madeMs?.takeIf { it > 0 }
                ?.let { SimpleDateFormat("d MMM", Locale.US).format(Date(it)) })
        else ProgressStep(
            "Making it on this phone", state = StepState.Now,
            detail = whole(now - s.tapAt))
    // Until the code exists, this step stays Later whatever the register stage is.
    val registering =
        if (!made) ProgressStep(
            "Registered with the network", state = StepState.Later)
        else when (s.register) {
            RegisterStage.Running -> ProgressStep(
                "Registering with the network",
                "Up to two minutes.", state = StepState.Now,
                detail = whole(now - s.registerSince))
            RegisterStage.Done -> ProgressStep(
                "Registered with the network", state = StepState.Done,
                detail = s.registerMs?.let { tenths(it) })
            else -> ProgressStep(
                "Not confirmed yet",
                "It is kept on this phone.", state = StepState.Later)
        }
    return listOf(
        creating, registering,
        ProgressStep("Used by the person you invite",
            state = if (s.used) StepState.Done else StepState.Later),
    )
}

/** A small muted label over a monospace value. */
@Composable
private fun Figure(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    val design = LocalDesign.current
    Column(modifier, verticalArrangement = Arrangement.Top) {
        Text(label, color = design.textMuted, fontSize = 10.sp,
            fontWeight = FontWeight.Medium, letterSpacing = 2.4.sp, maxLines = 1)
        Spacer(Modifier.height(5.dp))
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

@Composable
fun InviteFoundPlate(found: InviteFound, onSee: () -> Unit, onDismiss: () -> Unit) {
    val design = LocalDesign.current
    Column(
        Modifier.fillMaxWidth().plate(design).padding(start = 18.dp, end = 8.dp, top = 14.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        PlateLabel("Invitation found")
        Spacer(Modifier.height(6.dp))
        Text(inviteFoundTitle(found.seat), color = design.text, fontSize = 20.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onDismiss) { Text("Not now", color = design.textMuted) }
            TextButton(onSee) { Text("See it", color = LocalDesign.current.text) }
        }
    }
}
