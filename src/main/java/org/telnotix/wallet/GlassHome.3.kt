package org.telnotix.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CopiedRequestCard(
    recipient: String,
    amount: String?,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
) {
    val design = LocalDesign.current
    val shape = plateShape()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glass(design, shape)
            .edge(1.dp, design.text.copy(alpha = 0.45f), shape)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "PAYMENT REQUEST COPIED",
            color = design.textMuted,
            fontSize = 11.sp,
            letterSpacing = 2.sp
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = if (amount == null) "Any amount" else "$amount PLATA",
            color = design.text,
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )
        Text(
            text = "To ${shortAddress(recipient)}",
            color = design.textMuted,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace
        )
        Spacer(modifier = Modifier.height(12.dp))
        LiquidButton(
            text = "Review and pay",
            height = 50.dp,
            onClick = onSend
        )
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) { Text("Dismiss") }
        Text(
            text = "Nothing is sent until you tap Send.",
            color = design.textMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
    }
}

/** Draws [glyph] as stroked lines. */
@Composable
fun GlyphDrawing(glyph: Glyph, color: Color, size: Dp = 18.dp, strokeWidth: Dp = 1.6.dp) {
    Canvas(modifier = Modifier.size(size)) {
        // Only the width is read because Modifier.size gives a square canvas, so every coordinate
        // below is a fraction of one side.
        val side = this.size.width
        // The stroke is given in dp, so it is converted to pixels with the canvas density.
        val stroke = strokeWidth.toPx()
        when (glyph) {
            Glyph.Send -> {
                // The shaft spans the full height, and both head strokes meet its tip at 0.04 of
                // the side.
                drawLine(color, Offset(side / 2, side), Offset(side / 2, side * 0.04f), stroke)
                drawLine(color, Offset(side * 0.20f, side * 0.36f), Offset(side / 2, side * 0.04f), stroke)
                drawLine(color, Offset(side * 0.80f, side * 0.36f), Offset(side / 2, side * 0.04f), stroke)
            }
            Glyph.Receive -> {
                drawLine(color, Offset(side / 2, 0f), Offset(side / 2, side * 0.62f), stroke)
                drawLine(color, Offset(side * 0.25f, side * 0.38f), Offset(side / 2, side * 0.64f), stroke)
                drawLine(color, Offset(side * 0.75f, side * 0.38f), Offset(side / 2, side * 0.64f), stroke)
                // These three lines form an open tray under the arrow, starting at 0.70 of the
                // side.
                drawLine(color, Offset(0f, side * 0.70f), Offset(0f, side), stroke)
                drawLine(color, Offset(0f, side), Offset(side, side), stroke)
                drawLine(color, Offset(side, side * 0.70f), Offset(side, side), stroke)
            }
            Glyph.Scan -> {
                val arm = side * 0.32f
                val corners = listOf(0f to 0f, side to 0f, 0f to side, side to side)
                corners.forEach { (cx, cy) ->
                    val dx = if (cx == 0f) arm else -arm
                    val dy = if (cy == 0f) arm else -arm
                    drawLine(color, Offset(cx, cy), Offset(cx + dx, cy), stroke)
                    drawLine(color, Offset(cx, cy), Offset(cx, cy + dy), stroke)
                }
                drawLine(color, Offset(side * 0.18f, side / 2), Offset(side * 0.82f, side / 2), stroke)
            }
            Glyph.Swap -> {
                // The upper arrow points right and the lower arrow points left.
                drawLine(color, Offset(0f, side * 0.30f), Offset(side, side * 0.30f), stroke)
                drawLine(color, Offset(side * 0.72f, side * 0.06f), Offset(side, side * 0.30f), stroke)
                drawLine(color, Offset(0f, side * 0.70f), Offset(side, side * 0.70f), stroke)
                drawLine(color, Offset(side * 0.28f, side * 0.94f), Offset(0f, side * 0.70f), stroke)
            }
            Glyph.Offline -> {
                // bars
                for (i in 0 until 4) {
                    // Bars sit at 0.14, 0.38, 0.62 and 0.86 of the side, with tops at 0.78, 0.58,
                    // 0.38 and 0.18, so they rise left to right like a signal meter.
                    val x = side * (0.14f + i * 0.24f)
                    val top = side * (0.78f - i * 0.20f)
                    drawLine(color, Offset(x, side), Offset(x, top), stroke)
                }
                // The slash runs from near the top-left to near the bottom-right across all four
                // bars, marking the signal as gone.
                drawLine(color, Offset(0f, side * 0.08f), Offset(side, side * 0.96f), stroke)
            }
        }
    }
}
