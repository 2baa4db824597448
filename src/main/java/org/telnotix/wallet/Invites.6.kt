package org.telnotix.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each optional section appears only when its GiftView field is non-null.
 */
@Composable
fun GiftCard(view: GiftView, onClick: () -> Unit = {}) {
    val d = localDesign.current
    Column(
        Modifier
            .fillMaxWidth()
            .plate(d)
            .padding(horizontal = 18.dp, vertical = 16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted box takes the leftover width, so the right-hand text keeps its full
            // one-line width and the label gives way.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { PlateLabel(view.label) }
            view.right?.let {
                Spacer(Modifier.width(8.dp))
                // rightGood switches color, font and size together: monospace 15sp in positive,
                // otherwise 12sp muted.
                Text(
                    it,
                    color = if (view.rightGood) d.positive else d.textMuted,
                    fontFamily = if (view.rightGood) FontFamily.Monospace else FontFamily.Default,
                    fontSize = if (view.rightGood) 15.sp else 12.sp,
                    maxLines = 1
                )
            }
        }
        view.marks?.let {
            Spacer(Modifier.height(12.dp))
            GiftMarks(it, view.today)
        }
        // The row shows when either value is set; a missing side is drawn as an empty string so
        // daysLeft stays on the right edge.
        if (view.received != null || view.daysLeft != null) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    view.received ?: "",
                    color = d.textMuted,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    view.daysLeft ?: "",
                    color = d.textMuted,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
        view.missedDay?.let { day ->
            Spacer(Modifier.height(8.dp))
            Text(
                buildAnnotatedString {
                    // Only the missed-day text takes the negative color; the sentence after it
                    // keeps textMuted from the outer Text.
                    withStyle(SpanStyle(color = d.negative)) { append(giftMissedLine(day)) }
                    append(" Your phone did not earn that day.")
                },
                color = d.textMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }
        view.line?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = d.textMuted, fontSize = 14.sp, lineHeight = 20.sp)
        }
        if (view.canHide) {
            TextButton(onClick = onClick, contentPadding = PaddingValues(0.dp)) {}
        }
    }
}
