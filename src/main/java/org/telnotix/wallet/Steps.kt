/*
 * Draws a vertical trail of progress steps in Compose, with colors and shapes taken from
 * LocalDesign. StepTrail renders each ProgressStep as a StepLine, and each StepLine puts a
 * StepMark beside its title, optional detail and optional time. The step's StepState picks the
 * mark color, the glow, the title weight and color, and whether the line is dimmed.
 */
package org.telnotix.wallet

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The design shape gets a size of 22% of the mark size, so the default 10.dp passes 2.2.dp.
 */
@Composable
fun markShape(size: Dp = 10.dp): Shape = LocalDesign.current.shape(size * 0.22f)

@Composable
fun StepMark(state: StepState, size: Dp = 10.dp) {
    val d = LocalDesign.current
    val color = when (state) {
        StepState.Done -> d.text
        StepState.Now -> d.positive
        StepState.Failed -> d.negative
        StepState.Later -> d.textMuted
    }
    // Only the current step glows, with a shadow tinted positive and cut to the same shape as the
    // fill.
    val glow = if (state == StepState.Now)
        Modifier.shadow(6.dp, markShape(size), ambientColor = d.positive, spotColor = d.positive)
    else Modifier
    Box(
        Modifier.size(size)
            .then(glow)
            .background(color, markShape(size))
    )
}

/** A single step line. `state = Later` is drawn dimmed. */
@Composable
fun StepLine(title: String, state: StepState, time: String? = null, detail: String? = null) {
    val d = LocalDesign.current
    val targetAlpha = if (state == StepState.Later) 0.32f else 1f
    // Alpha animates over 350 ms, so a step that leaves or enters Later fades instead of jumping
    // between 0.32 and 1.
    val alpha by animateFloatAsState(targetAlpha, tween(350), label = "step")
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp).alpha(alpha), verticalAlignment = Alignment.Top) {
        // mark sits on the center of the first text line
        Box(Modifier.padding(top = 5.dp), contentAlignment = Alignment.TopStart) {
            // A top pad of 5.dp plus half of the 10.dp mark puts its center 10.dp down, half of
            // the 20.sp title line height at default font scale.
            StepMark(state)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (state == StepState.Failed) d.negative else d.text,
                fontSize = 15.sp,
                fontWeight = if (state == StepState.Now) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 20.sp,
            )
            if (detail != null) {
                Text(detail, color = d.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        // A time is shown only for steps that are not Later, even when one is given.
        if (time != null && state != StepState.Later) {
            Spacer(Modifier.width(8.dp))
            Text(time, color = d.textMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 20.sp)
        }
    }
}

@Composable
fun StepTrail(steps: List<ProgressStep>) {
    Column(Modifier.fillMaxWidth()) {
        // Steps are drawn in list order, and an empty list leaves an empty column.
        steps.forEach { s -> StepLine(s.title, s.state, s.time, s.detail) }
    }
}
