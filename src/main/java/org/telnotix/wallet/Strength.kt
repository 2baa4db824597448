package org.telnotix.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// How your partner strength is explained to you. Two separate pieces, never blended: time, and
// trust from those who vouched for you.

const val VOUCH_WARNING =
    "Vouch only for a real person you know, with their own phone.\n\n" +
    "Vouch for fake or duplicate accounts and your strength falls: you earn less.\n\n" +
    "A vouch cannot be taken back."

// The weight of a full seat.
const val FULL_SEAT = 1000

const val FOUNDER_VOUCH_WARNING =
    "Vouch only for a real person you know, with their own phone. A fake account takes rewards " +
    "from real partners and draws trust away, your founding partners included. A vouch cannot be taken back."

/** One line of advice, picked from whether time and trust are full yet. */
fun strengthAdvice(s: SeatStrength): String = when {
    // Order matters: both growing-time branches come first, so the trust-only line further down is
    // reached only once time is full.
    s.timePercent < 100 && s.trustPercent >= 90 ->
        "Grows by itself over your first months while you stay connected. Trust is full."
    s.timePercent < 100 ->
        "Grows by itself over your first months while you stay connected. Trust comes from those who vouched " +
        "for you; fake accounts lower it."
    s.trustPercent >= 90 -> "Full strength. Vouch only for real people to keep it."
    else -> "Time is full. Trust comes from those who vouched for you; fake accounts lower it."
}

fun strengthRoad(s: SeatStrength, rule: StrengthRule, nowMs: Long): StrengthRoad {
    // At least 1 so a start weight at or above a full seat cannot divide by zero below.
    val span = (FULL_SEAT - rule.startWeight).coerceAtLeast(1)
    val totalMs = rule.rampEpochs * rule.epochMs
    // The instant growth began, read back from the weight it has reached so far.
    val t = ((s.ageWeight - rule.startWeight).toDouble() / span).coerceIn(0.0, 1.0)
    // Start and full are placed around now from the weight reached, not from a stored join time.
    // At weight 600 of a 200-to-1000 span, half the ramp lies behind.
    val startMs = nowMs - (t * totalMs).toLong()
    val fullMs = startMs + totalMs
    // Trust scales every point on the road. Start weight 200 with trust 80 puts the start at 16%.
    val front = rule.startWeight * s.trustPercent.coerceIn(1, 100) / FULL_SEAT
    // Full strength is capped by trust, so the road ends at the trust percent. Trust is clamped to
    // at least 1 so later division by it is safe.
    val tip = s.trustPercent.coerceIn(1, 100)
    // Time at which the shown percent reaches pct. Null where pct is not strictly between the
    // start and the end, so no milestone repeats an end point.
    fun at(pct: Int): Long? =
        if (pct <= front || pct >= tip) null else {
            // Age weight needed for pct once trust is applied, pct * 1000 / tip. Trust 80 and pct
            // 50 need weight 625, which is 425/800 of the ramp past the start.
            val want = pct * FULL_SEAT * 100.0 / (tip * 100)
            // A weight above a full seat can never be reached. The half-unit slack keeps rounding
            // from dropping a mark that lands right on full.
            if (want > FULL_SEAT + 0.5) null
            else startMs + (((want - rule.startWeight) / span).coerceIn(0.0, 1.0) * totalMs).toLong()
        }
    val marks = mutableListOf<StrengthMark>()
    // The start mark is always first and always counts as passed.
    marks.add(StrengthMark(front, startMs, reached = true, label = "Joined"))
    for ((pct, label) in listOf(25 to "A quarter", 50 to "Half strength")) {
        at(pct)?.let { marks.add(StrengthMark(pct, it, reached = it <= nowMs, label = label)) }
    }
    // Always the last mark. Its label text is matched in StrengthCard to keep it after today's
    // line.
    marks.add(StrengthMark(tip, fullMs, reached = fullMs <= nowMs, label = "Full strength"))
    return StrengthRoad(startMs, fullMs, nowMs, front, s.percent, tip, marks)
}

fun shortDate(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().format(DateTimeFormatter.ofPattern("MMM d", Locale.US))

/** Days until a moment, rounded to the nearest day, in words. */
fun inDays(ms: Long, nowMs: Long): String {
    // Adding half a day before the whole-day division rounds to the nearest day. Exactly 36 hours
    // gives 2. Moments already past count as today.
    val d = ((ms - nowMs + 43_200_000L) / 86_400_000L).coerceAtLeast(0)
    return when {
        d == 0L -> "today"
        d == 1L -> "tomorrow"
        else -> "in $d days"
    }
}

/** How much more one payout is worth at full strength than now. Only shown when it is at least
 *  twice as much. */
fun strengthGrowthLine(r: StrengthRoad): String? =
    if (r.nowPercent < r.fullPercent && r.growth >= 2) "At full strength, each payout is about ${r.growth} times today's." else null

// Your partner strength as a road from where it was to where it is, then on to full, drawn on a
// canvas of our own.
@Composable
fun StrengthCard(strength: SeatStrength, rule: StrengthRule, nowMs: Long = System.currentTimeMillis()) {
    val t = LocalDesign.current
    val road = strengthRoad(strength, rule, nowMs)
    Column(modifier = Modifier.fillMaxWidth().plate(t).padding(horizontal = 18.dp, vertical = 16.dp)) {
        Text("STRENGTH", color = t.textMuted, fontSize = 11.sp, letterSpacing = 2.5.sp)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text("${strength.percent}%", color = t.text, fontSize = 40.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(10.dp))
            Text("of a full partner", color = t.textMuted, fontSize = 15.sp, modifier = Modifier.padding(bottom = 8.dp))
        }
        Spacer(Modifier.height(12.dp))
        StrengthRoadChart(road)
        // Only the two ends are labelled.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text(shortDate(road.startMs), color = t.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.weight(1f))
            Text(shortDate(road.fullMs), color = t.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        strengthGrowthLine(road)?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = t.positive, fontSize = 15.sp, lineHeight = 21.sp)
        }

        Spacer(Modifier.height(10.dp))
        // Where this is going, one line per step, built from the moments the path already knows:
        // the marks you have passed, today, and the steps ahead.
        val steps = mutableListOf<ProgressStep>()
        // Passed marks come first. "Full strength" must match the label set in strengthRoad, so a
        // reached full mark still goes after today.
        for (m in road.marks.filter { it.reached && it.label != "Full strength" }) {
            steps.add(ProgressStep("${m.label}: ${m.percent}%", null, StepState.Done, shortDate(m.atMs)))
        }
        // No separate today line once strength is already full.
        if (road.nowPercent < road.fullPercent)
            steps.add(ProgressStep("Today: ${road.nowPercent}%", null, StepState.Now, shortDate(road.nowMs)))
        // This filter is the exact complement of the first, so every mark is listed once.
        for (m in road.marks.filterNot { it.reached && it.label != "Full strength" })
            steps.add(ProgressStep(
                title = "${m.label}: ${m.percent}%",
                // Time left, only for marks still ahead.
                detail = if (!m.reached && road.nowPercent < m.percent)
                    inDays(m.atMs, nowMs).replaceFirstChar { it.uppercase() }
                else null,
                // Marks still ahead come later; the rest count as done.
                state = if (!m.reached && road.nowPercent < m.percent)
                            StepState.Later else StepState.Done,
                time = shortDate(m.atMs)
            ))
        StepTrail(steps)

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Tile("TIME", "${strength.timePercent}%", t.text, modifier = Modifier.weight(1f))
            Tile("TRUST", "${strength.trustPercent}%", if (strength.trustPercent >= 90) t.positive else t.text,
                modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Text(strengthAdvice(strength), color = t.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun StrengthRoadChart(road: StrengthRoad) {
    val t = LocalDesign.current
    val line = t.positive
    val guide = t.text
    val faint = t.textMuted
    val measurer = rememberTextMeasurer()
    val dayStyle = TextStyle(color = faint, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    val youStyle = TextStyle(color = line, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.5.sp)

    Canvas(modifier = Modifier.fillMaxWidth().height(140.dp)) {
        val pad = 8.dp.toPx()
        val w = size.width - 2 * pad
        val top = 14.dp.toPx()
        val h = size.height - top - 8.dp.toPx()

        fun x(atMs: Long): Float =
            pad + w * ((atMs - road.startMs).toFloat() / (road.fullMs - road.startMs).coerceAtLeast(1L))
                .coerceIn(0f, 1f)
        // Maps 0% to the bottom edge and 100% to the top, leaving the top inset free for labels.
        fun y(pct: Int): Float = top + h - h * pct / 100f

        // Guides behind the path.
        for (pct in listOf(25, 50, 75, 100)) {
            drawLine(guide.copy(alpha = 0.07f), Offset(0f, y(pct)), Offset(size.width, y(pct)),
                strokeWidth = 1.dp.toPx())
        }

        // The road runs straight from where it began to full. The walked part is the solid line and
        // the bed under it; the part ahead is dashed.
        val from = Offset(pad, y(road.startPercent))
        val to = Offset(pad + w, y(road.fullPercent))
        // Today sits on the straight road at the time share done. It is not placed at nowPercent.
        val now = Offset(pad + w * road.done, from.y + (to.y - from.y) * road.done)
        drawLine(guide.copy(alpha = 0.35f), now, to, strokeWidth = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())))

        // The bed under the walked part fades downward from the line's end height.
        val bed = Path().apply {
            moveTo(from.x, top + h); lineTo(from.x, from.y); lineTo(now.x, now.y)
            lineTo(now.x, top + h); close()
        }
        drawPath(bed, Brush.verticalGradient(listOf(line.copy(alpha = 0.28f), Color.Transparent),
            startY = to.y, endY = top + h))
        drawLine(line, from, now, strokeWidth = 3.dp.toPx())

        // Size of the square markers.
        val mark = 8.dp.toPx()

        // Today's reading sits above today's square, kept inside the canvas.
        val todayLabel = "TODAY ${road.nowPercent}%"
        val todayLayout = measurer.measure(todayLabel, youStyle)
        // Centred on today's square, then clamped so the label never runs past either edge.
        val todayAt = (now.x - todayLayout.size.width / 2f).coerceIn(0f, size.width - todayLayout.size.width)

        // The milestones still ahead as small flags with their percent, skipped where they would
        // overlap today's reading.
        for (m in road.marks.filter { !it.reached && it.atMs > road.nowMs }) {
            val px = Offset(x(m.atMs), y(m.percent))
            val flag = measurer.measure("${m.percent}%", dayStyle)
            val flagAt = (px.x - flag.size.width / 2f).coerceIn(0f, size.width - flag.size.width)
            // Overlap test with 4 dp of room on each side of today's label. Only horizontal
            // positions are compared.
            val colliding = flagAt <= todayAt + todayLayout.size.width + 4.dp.toPx() &&
                flagAt + flag.size.width >= todayAt - 4.dp.toPx()
            if (!colliding) {
                drawRect(guide.copy(alpha = 0.6f), px - Offset(mark / 2, mark / 2), Size(mark, mark))
                drawText(flag, topLeft = Offset(flagAt, px.y - mark / 2 - flag.size.height - 2.dp.toPx()))
            }
        }

        // Today: a square with a faint halo behind it.
        drawRect(line.copy(alpha = 0.22f), now - Offset(mark, mark), Size(mark * 2, mark * 2))
        drawRect(line, now - Offset(mark / 2, mark / 2), Size(mark, mark))

        // Today's reading is drawn last, on top.
        drawText(todayLayout, topLeft = Offset(todayAt, now.y - mark - todayLayout.size.height - 2.dp.toPx()))
    }
}
