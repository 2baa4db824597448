package org.telnotix.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── My invitations ────────────────────────────────────────────────────────

/**
 * Our standing invitations: one plate each. A row with a code gets Send again /
 * Cancel it; Cancel first asks for a confirmation, and while a cancellation is
 * in flight no buttons are shown so it can't be tapped twice.
 */
@Composable
fun MyInvitations(
    rows: List<InviteRow>,
    s: InvitesState,
    act: InviteActions,
) {
    val c = LocalDesign.current
    PlateLabel("My invitations")
    // With no rows the label still shows, followed by a placeholder instead of plates.
    if (rows.isEmpty()) {
        Spacer(Modifier.height(6.dp))
        Text("None yet.", color = c.textMuted, fontSize = 14.sp)
        return
    }
    rows.forEach { row ->
        Spacer(Modifier.height(10.dp))
        Column(
            modifier = Modifier.fillMaxWidth().plate(c, radius = 16.dp)
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight pushes the status word to the right edge.
                Box(Modifier.weight(1f)) { PlateLabel("Invitation ${row.number}") }
                // The colour follows good: true is positive, false is negative, unknown is muted.
                Text(
                    row.word,
                    color = when (row.good) { true -> c.positive; false -> c.negative; null -> c.textMuted },
                    fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp, maxLines = 1,
                )
            }
            row.title?.let { t ->
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t, color = c.text, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    // The amount only appears inside the title row, so a row with an amount but no
                    // title shows no amount.
                    row.amount?.let { Text(it, color = c.positive, fontSize = 15.sp, fontFamily = FontFamily.Monospace, maxLines = 1) }
                }
            }
            row.shown?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = c.text, fontSize = 18.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.5.sp)
            }
            row.lines.forEach { line ->
                Spacer(Modifier.height(4.dp))
                Text(line, color = c.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
            // Progress bar: a faint track with the tinted fraction on top.
            row.progress?.let { frac ->
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier.fillMaxWidth().height(3.dp).background(c.text.copy(alpha = 0.08f)),
                ) {
                    // Clamped because the fraction may fall outside 0..1; 1.4 fills the whole
                    // track and -0.2 leaves it empty.
                    Box(Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).height(3.dp).background(c.tint))
                }
            }
            row.code?.let { code ->
                Spacer(Modifier.height(12.dp))
                val cancelling = s.cancelling == code.code
                val confirming = s.confirmCancel == code.code
                // cancelling is tested before confirming, so a code that is in both states shows
                // no buttons; each state holds one code, so at most one row asks or cancels at
                // once.
                when {
                    cancelling -> {} // nothing can be tapped while it runs
                    confirming -> {
                        Text("Cancel this invitation?", color = c.text, fontSize = 14.sp)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The same "Cancel it" label here does the real cancel; outside this
                            // confirmation step it only calls askCancel.
                            Box(Modifier.weight(1f)) { SecondaryButton("Cancel it", 48.dp) { act.cancel(code) } }
                            Box(Modifier.weight(1f)) { SecondaryButton("Keep it", 48.dp, act.keep) }
                        }
                    }
                    else -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(Modifier.weight(1f)) { SecondaryButton("Send again", 48.dp) { act.sendAgain(code) } }
                            Box(Modifier.weight(1f)) { SecondaryButton("Cancel it", 48.dp) { act.askCancel(code) } }
                        }
                    }
                }
            }
            // A note addressed to this row (matched by its mark) shows under it.
            s.rowNote?.takeIf { it.first == row.mark }?.let { (_, note) ->
                Spacer(Modifier.height(8.dp))
                // Only one note exists at a time; if no row's mark matches it, the note is shown
                // nowhere.
                Text(note, color = c.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}
