package org.telnotix.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared pieces of the screens: buttons, controls, plates, glass and their shapes. Each reads
// its colours from the design in LocalDesign (or the one passed in).

/** Cut size of a plate, shared by [plate] and [plateShape]. */
private val PLATE_RADIUS = 12.dp

/** The main action of a card or screen: full width, filled with the theme's primary colour. */
@Composable
fun BigButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().height(56.dp), enabled = enabled) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** A quieter action: full width, outlined, at least [height] tall so a long label can wrap. */
@Composable
fun SecondaryButton(text: String, height: Dp, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth().heightIn(min = height)) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}

/** A full-width button on glass, in the text colour. */
@Composable
fun GlassButton(text: String, height: Dp = 52.dp, onClick: () -> Unit) {
    val d = LocalDesign.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .glass(d, d.shape(9.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = d.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** The lead button: full width, filled with the metal gradient. Disabled, it is dimmed and
 *  takes no taps. */
@Composable
fun LiquidButton(text: String, enabled: Boolean = true, height: Dp = 52.dp, onClick: () -> Unit) {
    val d = LocalDesign.current
    val shape = d.shape(9.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .background(d.metalBrush)
            .edge(1.dp, Color.White.copy(alpha = 0.3f), shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = d.onMetal, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** A slider in the design's tint; [value] runs from 0 to 1. */
@Composable
fun PlataSlider(value: Float, onValueChange: (Float) -> Unit, enabled: Boolean = true) {
    val d = LocalDesign.current
    Slider(
        value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled,
        colors = SliderDefaults.colors(
            thumbColor = d.tint,
            activeTrackColor = d.tint,
            inactiveTrackColor = d.text.copy(alpha = 0.15f),
        ),
    )
}

/** An on/off switch in the design's tint. */
@Composable
fun PlataSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val d = LocalDesign.current
    Switch(
        checked, onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = d.onMetal,
            checkedTrackColor = d.tint,
            uncheckedThumbColor = d.textMuted,
            uncheckedTrackColor = d.text.copy(alpha = 0.08f),
        ),
    )
}

/** The small spaced capitals that head a plate. */
@Composable
fun PlateLabel(text: String) {
    val d = LocalDesign.current
    Text(
        text.uppercase(), color = d.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 2.sp, maxLines = 1,
    )
}

/** A hairline across a plate, between its parts. */
@Composable
fun PlateLine() {
    val d = LocalDesign.current
    Box(Modifier.fillMaxWidth().height(1.dp).background(d.text.copy(alpha = 0.12f)))
}

/** A hairline under a row of a list. */
@Composable
fun RowLine() {
    val d = LocalDesign.current
    Box(Modifier.fillMaxWidth().height(1.dp).background(d.text.copy(alpha = 0.08f)))
}

/** Spaced capitals in the tint, for a text button's label. */
@Composable
fun CapsLabel(text: String) {
    val d = LocalDesign.current
    Text(text, color = d.tint, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp, maxLines = 1)
}

/** The progress steps of an action, one line each. */
@Composable
fun ProgressSteps(steps: List<ProgressStep>) = StepTrail(steps)

/** A plate: the plate gradient in a cut shape of [radius], edged with the rim. A raised plate
 *  also carries the glow over its top. */
fun Modifier.plate(d: PhoneDesign, raised: Boolean = false, radius: Dp = PLATE_RADIUS): Modifier {
    val shape = d.shape(radius)
    return this
        .clip(shape)
        .background(Brush.verticalGradient(listOf(d.plateTop, d.plateBottom)))
        .then(if (raised) Modifier.background(Brush.verticalGradient(listOf(d.glow, Color.Transparent))) else Modifier)
        .border(1.dp, Brush.verticalGradient(listOf(d.rimTop, d.rimBottom)), shape)
}

/** [modifier] as a plate; a [fill] plate is the raised one. */
fun plate(modifier: Modifier, d: PhoneDesign, fill: Boolean = false): Modifier = modifier.plate(d, raised = fill)

/** Glass: the glass fill in [shape], edged with the rim. */
fun Modifier.glass(d: PhoneDesign, shape: Shape): Modifier =
    this
        .clip(shape)
        .background(d.glassFill)
        .border(1.dp, Brush.verticalGradient(listOf(d.rimTop, d.rimBottom)), shape)

/** A plain line of [width] and [color] around [shape]. */
fun Modifier.edge(width: Dp, color: Color, shape: Shape): Modifier = border(width, color, shape)

/** The shape of a plate. */
@Composable
fun plateShape(): Shape = LocalDesign.current.shape(PLATE_RADIUS)

/** The shape of a card. */
@Composable
fun cardShape(): Shape = LocalDesign.current.shape(10.dp)

/** The shape of a text field. */
@Composable
fun fieldShape(): Shape = LocalDesign.current.shape(6.dp)

/** The shape a QR code is clipped to. */
@Composable
fun qrShape(): Shape = LocalDesign.current.shape(8.dp)
