package org.telnotix.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun Total(label: String, value: String, color: Color, modifier: Modifier) {
    val d = LocalDesign.current
    Column(modifier) {
        Text(
            label,
            color = d.textMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 2.4.sp,
            maxLines = 1,
        )
        Spacer(Modifier.height(5.dp))
        // The value stays on one unwrapped monospace line, so digits keep a fixed width across
        // totals.
        Text(
            value,
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** A fixed-height glass tile: [glyph] drawn in [color], then [title] and a one-line [detail]
 * at the bottom. [bordered] adds a tinted edge around the tile. */
@Composable fun ActionTile(
    title: String,
    detail: String,
    modifier: Modifier,
    color: Color,
    glyph: Glyph,
    onClick: () -> Unit,
    bordered: Boolean = false,
) {
    val d = LocalDesign.current
    // Padding comes after clickable, so the whole tile, padding included, responds to taps; glass
    // and edge share the 9dp shape.
    Column(
        modifier
            .height(104.dp)
            .glass(d, d.shape(9.dp))
            .then(if (bordered) Modifier.edge(1.dp, d.tint.copy(alpha = 0.70f), d.shape(9.dp)) else Modifier)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
    ) {
        GlyphDrawing(glyph, color, 20.dp)
        // The weighted spacer takes the leftover height of the fixed 104dp tile, pinning title and
        // detail to the bottom.
        Spacer(Modifier.weight(1f))
        Text(title, color = d.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Text(detail, color = d.textMuted, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1)
    }
}

@Composable
private fun HomeActivity(
    state: HomeState,
    onOpen: (String) -> Unit,
    onPick: (Long) -> Unit,
    onConfirmReceipt: () -> Unit,
    onDismissReceipt: () -> Unit,
    clockMillis: Long?,
    selected: PaymentRow?,
) {
    val d = LocalDesign.current
    Text("MY ACTIVITY", color = d.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.6.sp)
    Spacer(Modifier.height(8.dp))
    val receipt = state.payment
    // A pending receipt sits above the list in every list state, including while loading.
    if (receipt != null) { PaymentBox(receipt, onConfirmReceipt, onDismissReceipt); Spacer(Modifier.height(10.dp)) }
    val recent = state.recent
    // A null list means payments are still loading; an empty list is a finished read with nothing
    // in it.
    if (recent == null) {
        Text("Reading your payments: a few seconds...", color = d.textMuted, fontSize = 14.sp)
    } else if (recent.isEmpty() && state.seat == null) {
        Text(
            if (state.payment != null) "Your payment shows here once it is final."
            else "No payments yet.",
            color = d.textMuted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    } else {
        // Without a supplied clock the activity list is dated against the current time.
        WalletActivity(
            recent,
            state.seat,
            clockMillis ?: System.currentTimeMillis(),
            onOpen,
            onPick,
            selected,
            false,
        )
    }
}
