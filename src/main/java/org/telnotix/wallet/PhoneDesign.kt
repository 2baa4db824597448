/*
 * Holds one visual theme as plain colors, defaulting to black backgrounds, white text and
 * transparent glass, rim and plate layers. The metal color list is turned into a new gradient
 * brush on each read. shape builds a cut-corner shape sized by corner unless a size is passed.
 */
package org.telnotix.wallet

import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class PhoneDesign(
    val name: String,
    val glass: Boolean,
    val backgroundTop: Color = Color.Black,
    val backgroundBottom: Color = Color.Black,
    val glow: Color = Color.Transparent,
    val glowLow: Color = Color.Transparent,
    val glassFill: Color = Color.Transparent,
    val rimTop: Color = Color.Transparent,
    val rimBottom: Color = Color.Transparent,
    val metal: List<Color> = emptyList(),
    val onMetal: Color = Color.Black,
    val text: Color = Color.White,
    val textMuted: Color = Color.Gray,
    val accent: Color = Color.White,
    val tint: Color = Color.White,
    val plateTop: Color = Color.Transparent,
    val plateBottom: Color = Color.Transparent,
    val positive: Color = Color(0xFF2EB872),
    val negative: Color = Color(0xFFEF7070),
    val logoTint: Color? = null,
    /** Default cut size used by [shape]. */
    val corner: Dp = 6.dp
) {
    /**
     * Diagonal gradient from the start corner to the end corner of the drawn area, with the metal
     * colors in list order.
     */
    val metalBrush: Brush get() = Brush.linearGradient(metal)
    /**
     * The same colors running left to right, for filling text.
     */
    val metalText: Brush get() = Brush.horizontalGradient(metal)
    fun shape(size: Dp = corner): Shape = CutCornerShape(size)
}
