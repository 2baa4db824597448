/*
 * Builds the wallet's supply card, setting live network counters and the network's age against
 * three twenty-year model scenarios. The helpers near the top turn units, ages and table rows into
 * display strings and percentages. SupplyOutlook calls them and passes the picked Scenario, kept
 * in saveable state, down to SupplyChart and SupplyTable. Clicking a scenario chip updates that
 * one state value, which recomposes the story, chart, table and one-pool summary together. Table
 * amounts are in millions of PLATA, supplyAt and the chart work in whole PLATA, and network
 * counters are in millionths of PLATA.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.exp

/**
 * Milliseconds in a 365.25-day year (365.25 × 86,400,000); SupplyOutlook divides elapsed
 * milliseconds by it to get the network's age in years.
 */
const val YEAR_MS = 3.15576e10

// Yearly model tables, one per scenario.
internal val CALM_YEARS = listOf(
    Year(1, 91, 0.4, 0.41, 0.0, 0.0), Year(2, 317, 2.3, 1.86, 0.0, 0.0),
    Year(3, 907, 7.9, 5.66, 0.0, 0.0), Year(4, 2346, 23.2, 15.26, 0.01, 0.0),
    Year(5, 5347, 60.0, 36.85, 0.06, 0.0), Year(6, 9978, 135.4, 75.32, 0.39, 0.0),
    Year(7, 14609, 233.6, 98.22, 1.78, 0.0), Year(8, 17611, 328.1, 94.57, 5.43, 0.0),
    Year(9, 19049, 416.5, 88.35, 11.65, 0.0), Year(10, 19639, 497.8, 81.33, 18.67, 0.0),
    Year(11, 19866, 573.1, 75.28, 24.72, 0.0), Year(12, 19950, 643.6, 70.48, 29.52, 0.0),
    Year(13, 19982, 710.1, 66.53, 33.47, 0.0), Year(14, 19993, 773.2, 63.06, 36.94, 0.0),
    Year(15, 19998, 833.1, 59.89, 40.11, 0.0), Year(16, 19999, 890.0, 56.94, 43.06, 0.0),
    Year(17, 20000, 944.1, 54.14, 45.86, 0.0), Year(18, 20000, 995.6, 51.5, 48.5, 0.0),
    Year(19, 20000, 1044.6, 48.98, 51.02, 0.0), Year(20, 20000, 1091.2, 46.59, 53.41, 0.0),
)

/**
 * The second value in each row is modelSeats at that year, rounded: year 6 gives 9978 in all three
 * tables. Early on, the third value follows earlySupply in millions, e.g. about 2.3 at year 2.
 */
internal val STEADY_YEARS = listOf(
    Year(1, 91, 0.4, 0.41, 0.0, 0.0), Year(2, 317, 2.3, 1.86, 0.0, 0.0),
    Year(3, 907, 7.9, 5.66, 0.0, 0.0), Year(4, 2346, 23.2, 15.23, 0.04, 0.0),
    Year(5, 5347, 59.8, 36.66, 0.26, 0.0), Year(6, 9978, 134.0, 74.16, 1.55, 0.0),
    Year(7, 14609, 227.0, 93.01, 6.99, 0.0), Year(8, 17611, 306.3, 79.32, 20.68, 0.0),
    Year(9, 19049, 364.3, 57.96, 42.04, 0.0), Year(10, 19639, 401.6, 37.35, 62.65, 0.0),
    Year(11, 19866, 425.2, 23.61, 76.39, 0.0), Year(12, 19950, 441.1, 15.9, 84.1, 0.0),
    Year(13, 19982, 452.7, 11.58, 88.42, 0.0), Year(14, 19993, 461.6, 8.92, 91.08, 0.0),
    Year(15, 19998, 468.7, 7.09, 92.91, 0.0), Year(16, 19999, 474.4, 5.72, 94.28, 0.0),
    Year(17, 20000, 479.1, 4.65, 95.35, 0.0), Year(18, 20000, 482.9, 3.8, 96.2, 0.0),
    Year(19, 20000, 486.0, 3.11, 96.89, 0.0), Year(20, 20000, 488.5, 2.54, 97.46, 0.0),
)

/**
 * Matches CALM through year 6. Its third value then peaks at 757.1 in year 15 and falls to 431.6
 * by year 20, so this is the only table whose last row is not its largest; SupplyChart marks that
 * peak.
 */
internal val BUSY_YEARS = listOf(
    Year(1, 91, 0.4, 0.41, 0.0, 0.0), Year(2, 317, 2.3, 1.86, 0.0, 0.0),
    Year(3, 907, 7.9, 5.66, 0.0, 0.0), Year(4, 2346, 23.2, 15.26, 0.01, 0.0),
    Year(5, 5347, 60.0, 36.85, 0.06, 0.0), Year(6, 9978, 135.4, 75.32, 0.39, 0.0),
    Year(7, 14609, 233.6, 98.21, 1.79, 0.0), Year(8, 17611, 328.1, 94.54, 5.46, 0.0),
    Year(9, 19049, 416.4, 88.28, 11.72, 0.0), Year(10, 19639, 497.5, 81.08, 18.92, 0.0),
    Year(11, 19866, 572.0, 74.51, 25.49, 0.0), Year(12, 19950, 640.1, 68.13, 31.87, 0.0),
    Year(13, 19982, 699.8, 59.64, 40.36, 0.0), Year(14, 19993, 743.8, 44.04, 55.96, 0.0),
    Year(15, 19998, 757.1, 13.98, 86.19, 0.66), Year(16, 19999, 728.1, 0.0, 107.26, 29.05),
    Year(17, 20000, 659.7, 0.0, 117.1, 68.4), Year(18, 20000, 574.6, 0.0, 121.26, 85.05),
    Year(19, 20000, 495.6, 0.0, 119.76, 79.04), Year(20, 20000, 431.6, 0.0, 115.98, 63.94),
)

/**
 * Always strictly between 0 and 1: logistic(6) is 0.5, and logistic(0) is about 0.0025 rather than
 * zero, which modelSeats corrects for.
 */
private fun logistic(t: Double): Double = 1 / (1 + exp(-(t - 6))) // logistic curve centred on year 6

// Partner seats t years in: rises from 6 at t = 0 towards 20,000.
fun modelSeats(t: Double): Double {
    // Subtracting the value at t = 0 and dividing by (1 − zero) rescales the curve so t = 0 maps
    // to exactly 6 and large t approaches 6 + 19,994 = 20,000.
    val zero = logistic(0.00)
    // Worked: t = 6 gives (0.5 − 0.0025) × 19994 / 0.9975 + 6 ≈ 9978, the year-6 seat figure in
    // the tables. Negative t gives fewer than 6.
    return (logistic(t) - zero) * 19994 / (1 - zero) + 6
}

// Supply after t years: the seat curve integrated over 200 steps at 10,000 PLATA per seat-year.
fun earlySupply(t: Double): Double {
    // Midpoint rule over 200 slices, each sampled at its centre; t = 0 makes dt zero and the
    // result 0, and a negative t gives a negative sum.
    val steps = 200
    val dt = t / steps
    var s = 0.0
    // Each slice adds seats × 10,000 × slice width. Worked: t = 2 sums to about 230 seat-years,
    // roughly 2.3 million, the year-2 row's third value.
    repeat(steps) { s += modelSeats((it + 0.5) * dt) * 10_000 * dt }
    return s
}

// Known seeds and their launch time in epoch milliseconds.
private val LAUNCHES: Map<String, Long> = mapOf(
    "02cfad214be652b92af6d4e5930f42a145cd67c7fc95d99b47b3f8c5a712e6e4" to 1_791_979_200_000L,
)

// The launch time of a seed, or null if it is not known.
fun launchedAt(seed: String): Long? = LAUNCHES[seed]

// Format an amount in PLATA: "M" from a million up, "K" from ten thousand up, spelt out below that.
fun shortPlata(v: Double): String = when {
    // This test must come first so large amounts get whole millions with separators: 1.0912e9
    // gives "1,091 M".
    v >= 1e8 -> String.format(Locale.US, "%,.0f M", v / 1e6)
    // Between one and a hundred million, one decimal is kept: 5,347,000 gives "5.3 M".
    v >= 1e6 -> String.format(Locale.US, "%.1f M", v / 1e6)
    // 23,200 gives "23 K". Below 10,000, negatives included, the else branch prints the whole
    // number, so 950 stays "950".
    v >= 1e4 -> String.format(Locale.US, "%,.0f K", v / 1e3)
    else -> String.format(Locale.US, "%,.0f", v)
}

// Today's real supply against the STEADY model's supply at the same age, as a whole percent.
fun modelShare(supply: Double, ageYears: Double): Int {
    // STEADY is the fixed yardstick, whatever scenario the user has picked on the card.
    val atDay = Scenario.STEADY.supplyAt(ageYears)
    // Guards against a zero or negative model value. toInt truncates, so 99.9% reads 99. Worked: a
    // supply of 200,000 against 400,000 gives 50.
    return if (atDay > 0) (supply / atDay * 100).toInt() else 0
}

// A value in millions of PLATA as the model's tables write them: one decimal below 100 ("8.6 M"),
// whole from there on ("981,397 M").
fun modelMillions(m: Double): String =
    if (Math.round(m * 10) < 1000) String.format(Locale.US, "%.1f M", m)
    else String.format(Locale.US, "%,d M", Math.round(m))

// Today's summary, read off the network's own counters: what was given at the start (existing minus
// minted plus burned, skipped at zero), what payouts created, what fees burned, and what is in existence.
fun todaySum(mintedUnits: Long, burnedUnits: Long, supplyUnits: Long): List<SumLine> {
    // Back-solves the opening amount so the four lines balance: supply 1,000, minted 300 and
    // burned 50 give 750, and 750 + 300 − 50 = 1,000.
    val legacy = supplyUnits - mintedUnits + burnedUnits
    return buildList {
        // A zero opening amount drops this line, leaving three rows. A negative one, when minted
        // exceeds supply plus burned, is still shown.
        if (legacy != 0L) add(SumLine("Given at the start", formatPhone(legacy)))
        add(SumLine("Created by payouts", "+ " + formatPhone(mintedUnits)))
        add(SumLine("Burned from fees", "\u2212 " + formatPhone(burnedUnits)))
        // Must stay last, because SumRows styles the final row as the total beneath a rule.
        add(SumLine("In existence", formatPhone(supplyUnits)))
    }
}

// A model's twenty years, balanced like the books: what was created, what was burned, what is in existence.
fun modelSum(s: Scenario): List<SumLine> {
    // Year 20's supply and the sum of every year's new coins, both in millions and rounded to
    // whole millions.
    val supply = Math.round(s.years.last().supply)
    val created = Math.round(s.years.sumOf { it.newCoins })
    // Burned is not read from the table but derived as created minus final supply. That makes the
    // three lines balance by construction, and rounding both sides first keeps the displayed
    // figures consistent.
    return listOf(
        SumLine("Created over 20 years", "+ " + String.format(Locale.US, "%,d M", created)),
        SumLine("Burned over 20 years", "\u2212 " + String.format(Locale.US, "%,d M", created - supply)),
        SumLine("In existence in year 20", String.format(Locale.US, "%,d M", supply)),
    )
}

// One sentence comparing today's supply with the STEADY model at the same age.
fun todayAgainstModel(supply: Double, ageYears: Double): String {
    val atDay = Scenario.STEADY.supplyAt(ageYears)
    val share = modelShare(supply, ageYears)
    // Age 0 is day 1. At the card's minimum age of 1/365 year, 365.25/365 ≈ 1.0007 truncates to 1,
    // so the sentence says day 2.
    val day = (365.25 * ageYears).toInt() + 1
    return "Day $day: the model expects about ${shortPlata(atDay)} PLATA. Today is $share% of it."
}

// The supply card: today's figures from the network, then the three models over twenty years.
@Composable
fun SupplyOutlook(info: NetworkInfo? = null, launchedAt: Long? = null, nowMs: Long = System.currentTimeMillis()) {
    val d = LocalDesign.current
    // rememberSaveable keeps the picked scenario across configuration changes; STEADY is the first
    // pick, the same yardstick modelShare uses.
    var scenario by rememberSaveable { mutableStateOf(Scenario.STEADY) }
    // Null when the launch time is unknown. A clock reading before launch gives a negative age,
    // which coerceAtLeast lifts to one day's share of a year, about 0.00274.
    val ageYears = launchedAt?.let { ((nowMs - it) / YEAR_MS).coerceAtLeast(1.0 / 365) }
    // Counters count millionths of PLATA: 5,000,000 units is 5.0 PLATA.
    val supplyPlata = info?.let { it.supplyUnits / 1e6 }   // real supply, in PLATA

    Column(Modifier.fillMaxWidth().plate(d).padding(horizontal = 18.dp, vertical = 14.dp)) {
        Text(
            "PLATA TODAY" + (ageYears?.let { " · DAY ${(it * 365.25).toInt() + 1}" } ?: ""),
            color = d.textMuted, fontSize = 12.sp, letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(4.dp))
        val today = info
        // supplyPlata is null exactly when info is, so the second test only lets the compiler
        // smart-cast it to Double.
        if (today != null && supplyPlata != null) {
            Text(
                formatPhone(today.supplyUnits),
                color = d.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
            )
            Text("PLATA in existence", color = d.textMuted, fontSize = 12.sp, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            SumRows(todaySum(today.mintedUnits, today.burnedUnits, today.supplyUnits))
            Spacer(Modifier.height(10.dp))
            // Converts Long counters for shortPlata, so 12,400 accounts shows as "12 K".
            val short = { v: Long -> shortPlata(v.toDouble()) }
            // Without a launch time, the share tile shows "..." instead of a percent.
            val ofModel = if (ageYears != null) modelShare(supplyPlata, ageYears) else null
            TodayTiles(listOf(
                Triple("Partners", short(today.seats.toLong()), d.text),
                Triple("Payments", short(today.payments), d.text),
                Triple("Accounts", short(today.accounts), d.text),
                Triple("Of model", ofModel?.let { "$it%" } ?: "...", d.positive),
            ))
            // The comparison sentence appears only when live figures and an age are both known.
            ageYears?.let {
                Spacer(Modifier.height(8.dp))
                Text(todayAgainstModel(supplyPlata, it), color = d.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        } else {
            // Shown while info is null. The model section below still renders, since it needs no
            // network data.
            Text("Asking the network for today's figures...", color = d.textMuted, fontSize = 13.sp)
        }

        // -- Models: three twenty-year readings ----------------------------------------------------
        Spacer(Modifier.height(16.dp))
        Text("THE NEXT 20 YEARS", color = d.textMuted, fontSize = 12.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            "Three models of how much the network is used. A model, not a promise.",
            color = d.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One chip per scenario. Clicking one writes the shared state, which recomposes the
            // story, chart, table and summary below.
            Scenario.entries.forEach { s ->
                val selected = s == scenario
                Text(
                    s.title,
                    color = if (selected) d.text else d.textMuted,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 1,
                    modifier = Modifier.clip(d.shape(4.dp))
                        .background(if (selected) d.tint.copy(alpha = 0.22f) else d.glassFill)
                        .clickable { scenario = s }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(scenario.story, color = d.text, fontSize = 13.sp, lineHeight = 18.sp)

        Spacer(Modifier.height(10.dp))
        // The chart gets the age and supply even when null, and marks today only when supply is
        // known.
        SupplyChart(scenario, ageYears, supplyPlata)
        Spacer(Modifier.height(12.dp))
        SupplyTable(scenario)

        // -- One pool of PLATA: where a model's coins come from, what burns them, what is left ----
        Spacer(Modifier.height(10.dp))
        // Yearly rows in millions; last() is read as year 20, matching the labels below.
        val model = scenario.years
        Text("${scenario.title.uppercase()} MODEL, 20 YEARS",
            color = d.textMuted, fontSize = 12.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(4.dp))
        SumRows(modelSum(scenario))
        Spacer(Modifier.height(6.dp))
        // Fees are summed over every row and rounded to whole millions.
        Fact("Fees paid to partners and the fund",
            String.format(Locale.US, "%,d M", Math.round(model.sumOf { it.fees })))
        Fact("Partners in year 20",
            String.format(Locale.US, "%,d", model.last().seats))
    }
}

// The one-pool explanation: labels on the left, figures on the right, a rule before the closing line.
@Composable
private fun SumRows(rows: List<SumLine>) {
    val d = LocalDesign.current
    // Only the final row is emphasised and preceded by the rule, so callers must put the total
    // last. A one-row list gets the rule above its only row, and an empty list draws nothing.
    rows.forEachIndexed { i, line ->
        val last = i == rows.lastIndex
        // A thin rule before the closing line.
        if (last) Spacer(Modifier.fillMaxWidth().padding(vertical = 2.dp).height(1.dp).background(d.text.copy(alpha = 0.18f)))
        // The label takes the remaining width by weight, while the amount keeps its natural width
        // on one unwrapped line.
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
            Text(line.label, color = if (last) d.text else d.textMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(line.amount,
                color = if (last) d.text else d.textMuted,
                fontSize = 13.sp,
                fontWeight = if (last) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
                maxLines = 1)
        }
    }
}

// The headline figures laid flat, up to four to a row, each on its own quiet card.
@Composable
private fun TodayTiles(tiles: List<Triple<String, String, Color>>) {
    val d = LocalDesign.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // chunked(4) splits the tiles into rows of at most four, and each tile gets an equal
        // weight within its row.
        tiles.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Destructures each Triple as label, value and colour; the value is drawn first,
                // above its label.
                row.forEach { (label, value, color) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(d.text.copy(alpha = 0.04f), d.shape(5.dp))
                            .edge(1.dp, d.text.copy(alpha = 0.12f), d.shape(5.dp))
                            .padding(horizontal = 9.dp, vertical = 8.dp),
                    ) {
                        // Values are single-line monospace so digits line up across tiles; a long
                        // value is not wrapped.
                        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, softWrap = false, maxLines = 1)
                        Text(label, color = d.textMuted, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

// One plain row: a label on the left, a figure on the right.
@Composable
private fun Fact(label: String, value: String) {
    val d = LocalDesign.current
    // Same weighted split as SumRows, with larger type and no last-row emphasis.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = d.textMuted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = d.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    }
}

// The three models side by side at years 1, 5, 10 and 20.
@Composable
private fun SupplyTable(scenario: Scenario) {
    val d = LocalDesign.current
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // The label column gets weight 1.3 against 1 for each scenario column, so it is a little
        // wider.
        SupplyCell("In existence", false, label = true, d, Modifier.weight(1.3f))
        // Header titles pass label = false, so they are right-aligned monospace like the figures
        // beneath them.
        Scenario.entries.forEach { s ->
            SupplyCell(s.title, s == scenario, label = false, d, Modifier.weight(1f))
        }
    }
    // Each row reads years[year − 1], so every scenario needs at least twenty rows, with year n at
    // index n − 1.
    listOf(1, 5, 10, 20).forEach { year ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
            SupplyCell("Year $year", false, label = true, d, Modifier.weight(1.3f))
            Scenario.entries.forEach { s ->
                SupplyCell(modelMillions(s.years[year - 1].supply), s == scenario, label = false, d, Modifier.weight(1f))
            }
        }
    }
}

/**
 * One table cell: label chooses a left-aligned default font or right-aligned monospace, and
 * selected brightens and bolds the picked scenario's column.
 */
@Composable
private fun SupplyCell(text: String, selected: Boolean, label: Boolean, d: PhoneDesign, modifier: Modifier) {
    Text(
        text,
        color = if (selected) d.text else d.textMuted,
        fontSize = 13.sp,
        fontFamily = if (label) FontFamily.Default else FontFamily.Monospace,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = if (label) TextAlign.Start else TextAlign.End,
        modifier = modifier,
    )
}

// The three models' supply over twenty years on a linear scale, with today's supply marked.
@Composable
private fun SupplyChart(scenario: Scenario, ageYears: Double?, supplyPlata: Double?) {
    val d = LocalDesign.current
    val measurer = rememberTextMeasurer()
    val axis = TextStyle(color = d.textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    val todayLabel = TextStyle(color = d.positive, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
    // Pixels per dp, used to scale dash intervals in dash(), which runs outside a DrawScope and
    // cannot call toPx.
    val density = LocalDensity.current.density
    // Top of the y axis, in PLATA.
    val maxV = 1_250_000_000.0

    // Dashes for the models that are not picked; the picked one is solid.
    fun dash(s: Scenario, picked: Boolean): PathEffect? = if (picked) null else when (s) {
        // Each pair is an on length and an off length; scaling by density keeps CALM's 7-on, 4-off
        // pattern the same size in dp on every screen.
        Scenario.CALM -> PathEffect.dashPathEffect(floatArrayOf(7 * density, 4 * density))
        Scenario.STEADY -> PathEffect.dashPathEffect(floatArrayOf(14 * density, 5 * density))
        Scenario.BUSY -> PathEffect.dashPathEffect(floatArrayOf(2 * density, 4 * density))
    }

    Column(Modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(190.dp)) {
            // The left inset leaves room for the y-axis labels and the bottom inset for the x-axis
            // labels.
            val pl = 40.dp.toPx()
            val pt = 14.dp.toPx()
            val pb = 18.dp.toPx()
            val w = size.width - pl - 4.dp.toPx()
            val h = size.height - pt - pb
            // Years map linearly across the plot width and are clamped to 0–20, so anything
            // outside lands on an edge.
            fun xPx(years: Double) = pl + w * (years / 20.0).toFloat().coerceIn(0f, 1f)
            // Flips the axis so zero sits at pt + h and maxV at pt. Worked: 500 M is 0.4 of maxV
            // and lands 0.6 h below the top. Values above maxV clamp to the top edge.
            fun yPx(value: Double) = pt + h - h * (value / maxV).toFloat().coerceIn(0f, 1f)

            // Gridlines and the zero baseline.
            val gridColor = d.textMuted.copy(alpha = 0.18f)
            // The baseline and gridlines run from the plot's left edge to the full canvas width,
            // past the 4 dp right inset.
            drawLine(gridColor, Offset(pl, yPx(0.0)), Offset(size.width, yPx(0.0)), strokeWidth = 1.dp.toPx())
            listOf(250_000_000.0 to "250 M", 500_000_000.0 to "500 M",
                   750_000_000.0 to "750 M", 1_000_000_000.0 to "1,000 M").forEach { (v, label) ->
                val y = yPx(v)
                drawLine(gridColor, Offset(pl, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                val lt = measurer.measure(label, axis)
                // Labels are right-aligned 4 dp left of the plot and vertically centred on their
                // gridline.
                drawText(lt, topLeft = Offset(pl - lt.size.width - 4.dp.toPx(), y - lt.size.height / 2f))
            }
            listOf(0.0 to "Today", 5.0 to "5 yrs", 10.0 to "10", 15.0 to "15", 20.0 to "20").forEach { (years, label) ->
                val isToday = years == 0.0
                val lt = measurer.measure(label, if (isToday) todayLabel else axis)
                // Each label is centred on its tick, then clamped inside the canvas so "Today" at
                // the far left and "20" at the right are not cut off.
                val lx = (xPx(years) - lt.size.width / 2f).coerceIn(0f, size.width - lt.size.width)
                drawText(lt, topLeft = Offset(lx, pt + h + 3.dp.toPx()))
            }

            // The picked model is drawn last, broad and solid; the others thin and dashed.
            val ordered = Scenario.entries.filter { it != scenario } + scenario
            // ordered puts the picked scenario last, so its solid line is painted over the dashed
            // ones.
            ordered.forEach { s ->
                val picked = s == scenario
                val path = Path()
                (0..80).forEach { i ->
                    val years = i * 20.0 / 80
                    val px = xPx(years)
                    // Year 0 is pinned to zero instead of calling supplyAt, so every curve starts
                    // at the origin; the other 80 points are a quarter-year apart.
                    val value = if (years == 0.0) 0.0 else s.supplyAt(years)
                    if (i == 0) path.moveTo(px, yPx(value)) else path.lineTo(px, yPx(value))
                }
                // Unpicked curves get 40% alpha and a thinner stroke; dash returns null for the
                // picked one, which leaves it solid.
                drawPath(path, d.accent.copy(alpha = if (picked) 1f else 0.4f), style = Stroke(
                    width = (if (picked) 2.5.dp else 1.5.dp).toPx(),
                    cap = StrokeCap.Square, join = StrokeJoin.Round,
                    pathEffect = dash(s, picked),
                ))
                // Square end marker at year 20, larger for the picked scenario; the same size is
                // reused for the peak marker.
                val mark = (if (picked) 6.dp else 4.dp).toPx()
                drawRect(d.accent.copy(alpha = if (picked) 1f else 0.5f),
                    Offset(xPx(20.0) - mark / 2f, yPx(s.supplyAt(20.0)) - mark / 2f),
                    Size(mark, mark))

                // BUSY: mark the peak and say where it falls.
                if (s == Scenario.BUSY && picked) {
                    // maxBy returns the first row with the largest supply and throws on an empty
                    // list.
                    val peak = s.years.maxBy { it.supply }
                    val px = xPx(peak.year.toDouble())
                    // Table supplies are in millions, hence × 1e6 before yPx and shortPlata.
                    val py = yPx(peak.supply * 1e6)
                    drawRect(d.accent, Offset(px - mark / 2f, py - mark / 2f), Size(mark, mark))
                    // Worked: a peak of 757.1 at year 15 reads "peak 757 M, year 15".
                    val peakLayout = measurer.measure("peak ${shortPlata(peak.supply * 1e6)}, year ${peak.year}", axis.copy(color = d.text))
                    // The label sits just above the marker and is clamped horizontally between the
                    // plot's left edge and the canvas's right edge.
                    drawText(peakLayout,
                        topLeft = Offset((px - peakLayout.size.width / 2f).coerceIn(pl, size.width - peakLayout.size.width),
                            py - mark - peakLayout.size.height))
                }
            }

            // Today's supply at the network's age.
            supplyPlata?.let {
                // Without an age, the marker falls on the y axis at year 0. With one, it sits at
                // that age, clamped to the 20-year span.
                val px = xPx(ageYears ?: 0.0)
                val py = yPx(it)
                val r = 7.dp.toPx()
                // A faint 14 dp square under a solid 7 dp square, both centred on today's point.
                drawRect(d.positive.copy(alpha = 0.25f), Offset(px - r, py - r), Size(r * 2, r * 2))
                drawRect(d.positive, Offset(px - r / 2f, py - r / 2f), Size(r, r))
            }
        }

        // Legend: one row per model with its dash, then today's supply.
        Spacer(Modifier.height(6.dp))
        Scenario.entries.forEach { s ->
            val selected = s == scenario
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // The dash sample takes 8% of the row width and uses the same dash helper, so the
                // legend matches the curves.
                Canvas(Modifier.padding(end = 8.dp).height(10.dp).fillMaxWidth(0.08f)) {
                    drawLine(
                        d.accent.copy(alpha = if (selected) 1f else 0.4f),
                        Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
                        strokeWidth = (if (selected) 2.5.dp else 1.5.dp).toPx(),
                        pathEffect = dash(s, selected),
                    )
                }
                Text(s.title, color = if (selected) d.text else d.textMuted, fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.weight(1f))
                // The year-20 figure comes from supplyAt, the same value the chart's end marker
                // uses.
                Text("${shortPlata(s.supplyAt(20.0))} in year 20", color = if (selected) d.text else d.textMuted,
                    fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            }
        }
        // The Today legend row appears only when live supply is known, matching the marker on the
        // chart.
        supplyPlata?.let {
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.padding(end = 8.dp).height(10.dp).fillMaxWidth(0.08f)) {
                    val s = 7.dp.toPx()
                    drawRect(d.positive, Offset(size.width / 2 - s / 2, size.height / 2 - s / 2), Size(s, s))
                }
                Text("Today", color = d.positive, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text("${shortPlata(it)} PLATA", color = d.positive, fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace)
            }
        }
    }
}
