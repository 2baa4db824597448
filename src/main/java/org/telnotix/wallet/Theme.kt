/*
 * Sets up the app's Material theme. PhoneTheme first provides the chosen design through
 * LocalDesign. It then picks colours: a glass design gets a scheme built from its own colours by
 * schemeOf, and any other design gets the fixed Dark or Light palette from the dark flag. Glass
 * designs also get cut-corner shapes. Content inside can read both LocalDesign and the
 * MaterialTheme values.
 */
package org.telnotix.wallet

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

private val Accent = Color(0xFF2F6BFF)

/** The design in use; outside PhoneTheme it is the default design. */
val LocalDesign = staticCompositionLocalOf { Designs.Default }

/** [top] composited over the opaque [base]. */
private fun over(base: Color, top: Color): Color = top.compositeOver(base)

private val Light = lightColorScheme(
    primary = Accent, onPrimary = Color.White,
    background = Color(0xFFF7F7F8), onBackground = Color(0xFF111114),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF111114),
    surfaceVariant = Color(0xFFEDEEF1), onSurfaceVariant = Color(0xFF5F6168),
    error = Color(0xFFC62828),
)

private val Dark = darkColorScheme(
    primary = Color(0xFF6E97FF), onPrimary = Color(0xFF0A0A0C),
    background = Color(0xFF0B0B0D), onBackground = Color(0xFFF2F2F4),
    surface = Color(0xFF16161A), onSurface = Color(0xFFF2F2F4),
    surfaceVariant = Color(0xFF222228), onSurfaceVariant = Color(0xFFA2A4AC),
    error = Color(0xFFEF7070),
)

/** Map a design onto Material colour roles. */
private fun PhoneDesign.schemeOf(): ColorScheme {
    // The surface colour is the midpoint of the plate gradient: a fraction of 0.5 gives the colour
    // halfway between plateTop and plateBottom.
    val plate = lerp(plateTop, plateBottom, 0.5f)
    // The glass fill composited over the top plate colour.
    val onPlate = over(plateTop, glassFill)
    // The scheme is always built with darkColorScheme, so every role not set here takes the
    // Material dark default, whatever the dark flag says.
    return darkColorScheme(
        primary = tint,
        onPrimary = onMetal,
        primaryContainer = over(backgroundBottom, tint.copy(alpha = 0.18f)),
        onPrimaryContainer = text,
        background = backgroundBottom,
        onBackground = text,
        surface = plate,
        onSurface = text,
        surfaceVariant = onPlate,
        onSurfaceVariant = textMuted,
        error = negative,
        outline = textMuted.copy(alpha = 0.5f),
    )
}

@Composable
fun PhoneTheme(
    dark: Boolean = isSystemInDarkTheme(),
    design: PhoneDesign = Designs.Default,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalDesign provides design) {
        val scheme = when {
            // This check comes first, so a glass design ignores the system dark setting
            // completely.
            design.glass -> design.schemeOf()
            dark -> Dark
            else -> Light
        }
        // Glass designs use cut corners instead of the default shapes.
        val shapes = if (design.glass) Shapes(
            extraSmall = CutCornerShape(6.dp),
            small = CutCornerShape(6.dp),
            medium = CutCornerShape(8.dp),
            large = CutCornerShape(10.dp),
            extraLarge = CutCornerShape(12.dp),
        ) else MaterialTheme.shapes
        // For non-glass designs, the shapes are whatever the enclosing MaterialTheme provides,
        // which outside any theme are the Material defaults.
        MaterialTheme(colorScheme = scheme, shapes = shapes, content = content)
    }
}
