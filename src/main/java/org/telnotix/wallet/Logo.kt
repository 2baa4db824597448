package org.telnotix.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Brand logo drawables, optionally tinted through a color filter
 * (LocalDesign.logoTint; null = untinted).
 */
// Set LocalDesign.logoTint to a color to recolor the logo
// (converted to luminance, then tinted). null = the untouched drawable.
@Composable
fun LogoMark(size: Dp = 40.dp) {
    Image(
        painter = painterResource(R.drawable.logo_mark), contentDescription = "Plata",
        modifier = Modifier.height(size), colorFilter = logoFilter()
    )
}

@Composable
fun Wordmark(size: Dp = 12.dp) {
    Image(
        painter = painterResource(R.drawable.logo_word), contentDescription = null,
        modifier = Modifier.height(size), colorFilter = logoFilter()
    )
}

@Composable
private fun logoFilter(): ColorFilter? {
    val tint = LocalDesign.current.logoTint ?: return null
    // Luminance weights that sum to 1. Under a white tint (1,1,1), a white pixel comes out as
    // 1.25, which is clamped to 1.
    val lum = floatArrayOf(0.30f, 0.59f, 0.11f)
    // Row-major 4×5 matrix with one row per output channel (R, G, B, A). The fifth column is an
    // offset and stays 0.
    val m = FloatArray(20)
    // Each output channel is the luminance scaled by the tint channel, with a ×1.25 brightness boost.
    listOf(tint.red, tint.green, tint.blue).forEachIndexed { row, c ->
        for (col in 0..2) m[row * 5 + col] = lum[col] * c * 1.25f
    }
    // Passes source alpha through unchanged. Without it the alpha row is all zero and every pixel
    // turns transparent.
    m[18] = 1f
    return ColorFilter.colorMatrix(ColorMatrix(m))
}
