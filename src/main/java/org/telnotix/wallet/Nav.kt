/*
 * Builds the shared screen frame for the wallet's Compose UI: a design-coloured backdrop with a
 * top glow, a padded page column, and a tab bar at the bottom. It also provides a back-arrow title
 * bar and the tab items with their line-drawn glyphs. Page reads the current design from
 * LocalDesign and the navigation handler from LocalNav. When LocalNav holds a value, Page passes
 * it to BottomNav, which creates one NavItem per tab. Each NavItem draws its icon with NavGlyph.
 */
package org.telnotix.wallet

import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Holds the navigation handler for the tab bar. The default is null, so a page only shows the tab
 * bar when an ancestor provides a value.
 */
val LocalNav = staticCompositionLocalOf<NavActions?> { null }

/**
 * One screen: the design's backdrop, the page column, and the tab bar under it when a tab
 * applies (LocalNav not null). [darkIcons] asks for dark status bar icons; glass designs are
 * dark, so they default to light ones.
 */
@Composable
fun Page(
    darkIcons: Boolean = !LocalDesign.current.glass,
    showBackdrop: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val d = LocalDesign.current
    val view = LocalView.current
    // Runs after every successful composition, so the status bar icons follow the latest darkIcons
    // value. Setting isAppearanceLightStatusBars to true gives dark icons. If the view's context
    // is not an Activity, there is no window to style and the step is skipped.
    SideEffect {
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkIcons
    }
    // Without the backdrop the page is the plain theme background.
    val backdrop = if (showBackdrop) Brush.verticalGradient(listOf(d.backgroundTop, d.backgroundBottom))
        else SolidColor(MaterialTheme.colorScheme.background)
    // The backdrop fills the whole screen, including the area behind the system bars, because the
    // padding is applied only to the inner column.
    Box(Modifier.fillMaxSize().background(backdrop)) {
        if (showBackdrop) {
            // The glow falls from the top edge and fades out before the middle of the screen.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .background(Brush.verticalGradient(listOf(d.glow, d.glowLow, Color.Transparent))),
            )
        }
        // The system bar insets keep the page content and tab bar clear of the status and
        // navigation bars. The 20dp horizontal margin applies to both.
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 20.dp)) {
            // The weighted column takes what the tab bar leaves, so the bar stays at the bottom.
            Column(Modifier.weight(1f).fillMaxWidth(), content = content)
            // The bar sits inside the padded column, so it shares the page's 20dp side margins.
            LocalNav.current?.let { BottomNav(it) }
        }
    }
}

/** The page title with a back mark before it; tapping the mark runs [onBack]. */
@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    val d = LocalDesign.current
    Row(
        Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .semantics { contentDescription = "Back" }
                .clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Left-pointing chevron, the mirror of the line item's.
            Canvas(Modifier.size(14.dp)) {
                // The chevron is drawn as two strokes that meet at the left middle of the canvas.
                // For example, if w is 28px, the strokes run from (19.6, 0) to (7, 14) and then to
                // (19.6, 28).
                val w = size.width; val sw = 1.6.dp.toPx()
                drawLine(d.text, Offset(w * 0.70f, 0f), Offset(w * 0.25f, w / 2), strokeWidth = sw)
                drawLine(d.text, Offset(w * 0.25f, w / 2), Offset(w * 0.70f, w), strokeWidth = sw)
            }
        }
        Spacer(Modifier.width(4.dp))
        Text(
            title, color = d.text, fontSize = 18.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Lays the tab items in a row on a glass panel with rounded corners.
 */
@Composable
fun BottomNav(nav: NavActions) {
    val d = LocalDesign.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .glass(d, d.shape(10.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // The Admin tab is left out of the bar.
        NavTab.entries.filter { it != NavTab.Admin }.forEach {
            // Each tab gets an equal share of the width. A tab is shown as active when it equals
            // nav.current, and tapping it passes that tab to nav.onTab.
            NavItem(it.label, it == nav.current, Modifier.weight(1f), it) { nav.onTab(it) }
        }
    }
}

/**
 * Renders one tab item: a top rule, an optional glyph and a label. The active state changes the
 * rule, the glyph colour, the label colour and weight, and the background.
 */
@Composable
fun NavItem(label: String, active: Boolean, modifier: Modifier = Modifier, tab: NavTab? = null, onClick: () -> Unit) {
    val d = LocalDesign.current
    Column(
        modifier
            .background(
                if (active) Brush.verticalGradient(0f to d.tint.copy(alpha = 0.14f), 0.7f to Color.Transparent)
                else SolidColor(Color.Transparent),
            )
            .clickable(role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // active top rule
        Box(
            Modifier
                .size(34.dp, 2.dp)
                .background(if (active) d.tint else Color.Transparent),
        )
        Spacer(Modifier.height(9.dp))
        // Without a tab there is no glyph and no space for it, so the label sits directly below
        // the rule.
        if (tab != null) {
            // Monoline vector glyph
            NavGlyph(tab, if (active) d.tint else d.textMuted)
            Spacer(Modifier.height(5.dp))
        }
        Text(
            label,
            color = if (active) d.text else d.textMuted,
            fontSize = 12.sp,
            fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // Matches the 9dp gap under the rule, so the content sits evenly between the top and
        // bottom edges.
        Spacer(Modifier.height(9.dp))
    }
}

// Monoline nav glyphs drawn on an 18dp canvas; points are fractions of the canvas width.
@Composable
private fun NavGlyph(tab: NavTab, color: Color) {
    Canvas(Modifier.size(18.dp)) {
        // Every point is scaled by the width alone, so the glyphs only keep their proportions on a
        // square canvas, which the 18dp size gives them.
        val s = size.width
        val st = 1.4f.dp.toPx()
        // Draws connected line segments through the given points.
        fun path(vararg pts: Pair<Float, Float>) = pts.toList().zipWithNext().forEach { (a, b) ->
            drawLine(color, Offset(a.first * s, a.second * s), Offset(b.first * s, b.second * s), strokeWidth = st)
        }
        when (tab) {
            NavTab.Wallet -> {
                // The first and last points are the same, so zipWithNext turns these five points
                // into four sides of a closed rectangle.
                path(0.06f to 0.20f, 0.94f to 0.20f, 0.94f to 0.86f, 0.06f to 0.86f, 0.06f to 0.20f)
                path(0.62f to 0.53f, 0.76f to 0.53f) // pocket nub
            }
            NavTab.Earn -> {
                // The first path is a rising zigzag line. The second draws an arrowhead at its
                // top-right end.
                path(0.04f to 0.84f, 0.32f to 0.50f, 0.54f to 0.66f, 0.94f to 0.16f)
                path(0.66f to 0.16f, 0.94f to 0.16f, 0.94f to 0.44f)
            }
            // Each pair is the top-left corner of a 0.38-wide, 0.34-tall square. For example,
            // (0.56, 0.56) spans to (0.94, 0.90), which makes a 2×2 grid.
            NavTab.Explorer -> listOf(
                0.06f to 0.10f, 0.56f to 0.10f, 0.06f to 0.56f, 0.56f to 0.56f,
            ).forEach { (x, y) ->
                path(x to y, x + 0.38f to y, x + 0.38f to y + 0.34f, x to y + 0.34f, x to y)
            }
            // Draws three horizontal rails, each with a short vertical knob at a different
            // position, like a set of sliders.
            NavTab.Admin -> {
                path(0.06f to 0.22f, 0.94f to 0.22f); path(0.06f to 0.52f, 0.94f to 0.52f); path(0.06f to 0.82f, 0.94f to 0.82f)
                path(0.30f to 0.10f, 0.30f to 0.34f)
                path(0.68f to 0.40f, 0.68f to 0.64f)
                path(0.42f to 0.70f, 0.42f to 0.94f)
            }
        }
    }
}
