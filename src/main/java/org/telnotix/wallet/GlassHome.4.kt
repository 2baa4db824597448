package org.telnotix.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ActionSquare(
    title: String,
    glyph: Glyph,
    modifier: Modifier,
    highlighted: Boolean = false,
    onClickLabel: String? = title,
    onClick: () -> Unit,
) {
    val d = LocalDesign.current
    val shape = d.shape(9.dp)
    // The caller's modifier comes first, so its size and padding apply before the fixed 80dp
    // height.
    val base = modifier.height(80.dp)
    val surface = if (highlighted) {
        // Clipping before the gradient keeps the metal fill inside the rounded shape, and the
        // later clickable ripple stays inside it too.
        base.then(
            Modifier.clip(shape).background(Brush.linearGradient(d.metal))
                .edge(1.dp, Color.White.copy(alpha = 0.3f), shape)
        )
    } else {
        base.then(Modifier.glass(d, shape))
    }
    Column(
        modifier = surface.clickable(onClickLabel = onClickLabel, role = Role.Button, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlyphDrawing(
            glyph, if (highlighted) d.onMetal else d.tint,
            size = 21.dp, strokeWidth = if (highlighted) 2.dp else 1.6.dp,
        )
        Spacer(Modifier.height(9.dp))
        // Single line without wrapping keeps a long title from growing the fixed 80dp tile.
        Text(
            title, color = if (highlighted) d.onMetal else d.text.copy(alpha = 0.9f),
            fontSize = 12.sp, fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Medium,
            softWrap = false, maxLines = 1,
        )
    }
}

@Composable
fun LineItem(text: String, glyph: Glyph, onClick: () -> Unit) {
    val d = LocalDesign.current
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).height(52.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        GlyphDrawing(glyph, d.tint, size = 17.dp)
        Spacer(Modifier.width(13.dp))
        // The weight takes all spare width, which pins the chevron to the right edge.
        Text(text, Modifier.weight(1f), color = d.text.copy(alpha = 0.9f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // Right-pointing chevron
        Canvas(Modifier.size(9.dp)) {
            // Width is used for both axes, so the 9dp box must stay square. At 9px: (2.25,0) to
            // (6.75,4.5) to (2.25,9).
            val w = size.width; val sw = 1.4.dp.toPx()
            drawLine(d.textMuted, Offset(w * 0.25f, 0f), Offset(w * 0.75f, w / 2), strokeWidth = sw)
            drawLine(d.textMuted, Offset(w * 0.75f, w / 2), Offset(w * 0.25f, w.toFloat()), strokeWidth = sw)
        }
    }
    // The divider sits outside the clickable row, so it does not take taps.
    RowLine()
}
