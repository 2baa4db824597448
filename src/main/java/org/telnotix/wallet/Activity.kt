/*
 * Builds the wallet's activity screen from a list of payment rows. activitySummary splits the rows
 * into payouts and payments, groups payouts by local calendar day and puts any part of a known
 * earned total that the rows do not cover into an "Earlier" bucket. WalletActivity then shows the
 * totals as tiles, the day buckets as a horizontal strip and the payments as a tappable list.
 * Tapping a payment toggles an inline detail with links to its block and its counterparty address.
 * lockLine and timeLeft turn a swap lock's deadline into a short status sentence.
 */
package org.telnotix.wallet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// One list: payments and recognized mining rewards together.

// "Today", "Yesterday" or "MMM d"; null when the row carries no timestamp.
fun dayLabel(atMs: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
    // A zero or negative timestamp counts as absent, so callers fall back to block height or skip
    // the "Seen" line.
    if (atMs <= 0L) return null
    // Both instants are converted in the same zone, so "Today" means the same calendar day there,
    // not the last 24 hours; a row from 23:50 yesterday reads "Yesterday" even ten minutes later.
    val day = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    return when (day) {
        today -> "Today"
        today.minusDays(1L) -> "Yesterday"
        else -> day.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
    }
}

// Totals, earnings grouped by day (newest first) and the payments newest first.
// A known earned total above what the payout rows add up to goes to "Earlier".
fun activitySummary(
    rows: List<PaymentRow>,
    nowMs: Long,
    zone: ZoneId = ZoneId.systemDefault(),
    earnedTotal: Long? = null,
): ActivitySummary {
    val payouts = rows.filter { it.payout }
    // Payments are ordered by block height, not by timestamp, so rows without a time still sort
    // correctly.
    val payments = rows.filter { !it.payout }.sortedByDescending { it.height }
    // Payouts with no timestamp get a null key and all land in one bucket, labelled "Earlier"
    // below.
    val byDay = payouts.groupBy { p ->
        p.atMs.takeIf { it > 0L }?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
    }
    val rowEarned = payouts.sumOf { it.amountUnits }
    // Example: earnedTotal 5_000_000 and payout rows summing to 3_000_000 give unseen 2_000_000. A
    // null total, or rows that add up to more than the total, give 0.
    val unseen = ((earnedTotal ?: 0L) - rowEarned).coerceAtLeast(0L)
    // The null (undated) key sorts as LocalDate.MIN, so that bucket always comes after every dated
    // day.
    var days = byDay.entries.sortedByDescending { it.key ?: LocalDate.MIN }.map { (date, group) ->
        val label = if (date != null) {
            dayLabel(group.maxOf { it.atMs }, nowMs, zone) ?: date.toString()
        } else {
            "Earlier"
        }
        // lastBlock is the highest block height among that day's payouts.
        EarnDay(label, group.sumOf { it.amountUnits }, group.maxOf { it.height })
    }
    if (unseen != 0L) {
        // dayLabel never returns "Earlier", so this can only match the undated bucket. It is
        // removed and added again last with the unseen amount added, keeping its block. If there
        // is no such bucket, lastBlock is 0.
        val earlier = days.firstOrNull { it.label == "Earlier" }
        days = days.filter { it !== earlier } +
            EarnDay("Earlier", unseen + (earlier?.units ?: 0L), earlier?.lastBlock ?: 0L)
    }
    // When the known total is at least the row sum this equals that total; otherwise it is the row
    // sum.
    val earned = rowEarned + unseen
    val received = payments.filter { it.direction == "in" }.sumOf { it.amountUnits }
    // Rows whose direction is neither "in" nor "out" count in no total. Sent includes fees,
    // matching the amount PaymentItem shows for outgoing rows.
    val sent = payments.filter { it.direction == "out" }.sumOf { it.amountUnits + it.feeUnits }
    return ActivitySummary(earned, received, sent, days, payments)
}

/**
 * tight shrinks the top gap from 18dp to 6dp; WalletActivity uses it when the tiles above are
 * hidden.
 */
@Composable fun SectionLabel(text: String, tight: Boolean = false) {
    val d = LocalDesign.current
    Spacer(Modifier.height(if (tight) 6.dp else 18.dp))
    Text(text, color = d.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 2.6.sp)
    Spacer(Modifier.height(8.dp))
}

/**
 * Read from LocalDesign on each access, so the colors follow whatever design is current in
 * composition.
 */
private val Earned: Color @Composable get() = LocalDesign.current.positive
private val Sent: Color @Composable get() = LocalDesign.current.negative

/**
 * The caller's modifier carries the weight, so the three tiles share one row equally.
 */
@Composable fun Tile(label: String, value: String, color: Color, modifier: Modifier) {
    val d = LocalDesign.current
    Column(
        modifier = modifier.plate(d, radius = 14.dp).padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(label, color = d.textMuted, fontSize = 10.sp, fontWeight = FontWeight.Medium,
            letterSpacing = 2.4.sp, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

@Composable private fun DayBox(day: EarnDay, first: Boolean) {
    val d = LocalDesign.current
    // Only the newest box starts at 0 and drops in over 600ms. The others start at 1, so their
    // animation has nothing to do.
    val drop = remember { Animatable(if (first) 0f else 1f) }
    LaunchedEffect(Unit) { drop.animateTo(1f, tween(600)) }
    val shape = d.shape(8.dp)
    val base = Modifier
        .width(112.dp)
        .alpha(drop.value)
        .offset(y = ((1f - drop.value) * -12).dp)
        .background(
            Brush.linearGradient(listOf(Earned.copy(alpha = 0.12f), d.text.copy(alpha = 0.03f))),
            shape,
        )
    Column(
        modifier = base
            .edge(1.dp, Earned.copy(alpha = 0.40f), shape)
            .padding(12.dp)
    ) {
        Text(day.label, color = d.textMuted, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            "+" + formatPhoneShort(day.units),
            color = Earned, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace, maxLines = 1,
        )
        // lastBlock 0 only occurs for an "Earlier" bucket made purely from the unseen earned
        // total, which has no block to show.
        Text(
            if (day.lastBlock > 0) "block ${formatCount(day.lastBlock)}" else "before this list",
            color = d.textMuted, fontSize = 11.sp,
        )
    }
}

@Composable fun PaymentItem(p: PaymentRow, nowMs: Long, onTap: () -> Unit) {
    val d = LocalDesign.current
    val out = p.direction == "out"
    // The counterparty is the recipient for outgoing rows and the sender for incoming ones.
    val other = if (out) p.to else p.from
    val color = if (out) Sent else d.text
    val sign = if (out) "-" else "+"
    val what = if (out) "Sent with fee" else "Received"
    // Without a timestamp the row shows its block height instead of a day.
    val day = dayLabel(p.atMs, nowMs)
    // For example "Received  ·  Today", or "Sent with fee  ·  block " followed by the formatted
    // height when there is no timestamp.
    val spot = "$what  ·  " + (day ?: "block ${formatCount(p.height)}")
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onTap).padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(34.dp)
                .background(d.tint.copy(alpha = 0.10f), d.shape(7.dp)),
            contentAlignment = Alignment.Center,
        ) { GlyphArrow(up = out, color = d.tint) }
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            Text(
                (if (out) "To " else "From ") + shortAddress(other),
                color = d.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace, maxLines = 1,
            )
            Text(spot, color = d.textMuted, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        // Outgoing rows show amount plus fee, the same sum the SENT tile adds up.
        val shown = if (out) p.amountUnits + p.feeUnits else p.amountUnits
        Text(sign + formatPhone3(shown), color = color, fontSize = 15.sp,
            fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

// Tap a payment to get its full detail.
@Composable private fun PaymentDetail(
    row: PaymentRow, nowMs: Long, onAddress: (String) -> Unit, onBlock: (Long) -> Unit,
) {
    val d = LocalDesign.current
    val out = row.direction == "out"
    val other = if (out) row.to else row.from
    // The 47dp start inset equals the 34dp icon box plus the 13dp spacer, so detail lines align
    // with the row's text column.
    Column(Modifier.fillMaxWidth().padding(start = 47.dp, bottom = 12.dp)) {
        DetailLine(if (out) "To" else "From", other, mono = true)
        DetailLine("Amount", formatPhone3(row.amountUnits) + " PLATA")
        // The fee line appears only for outgoing payments, printed with the exact formatter rather
        // than three decimals.
        if (out) DetailLine("Fee", formatPhoneExact(row.feeUnits) + " PLATA")
        DetailLine("Final", "block ${formatCount(row.height)}")
        // A row without a timestamp has no "Seen" line.
        momentLabel(row.atMs, nowMs)?.let { DetailLine("Seen", it) }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            Text("SEE BLOCK", color = d.tint, fontSize = 11.sp, letterSpacing = 2.sp,
                modifier = Modifier.clickable { onBlock(row.height) }.padding(vertical = 6.dp))
            Text("SEE ADDRESS", color = d.tint, fontSize = 11.sp, letterSpacing = 2.sp,
                modifier = Modifier.clickable { onAddress(other) }.padding(vertical = 6.dp))
        }
    }
}

@Composable private fun DetailLine(label: String, value: String, mono: Boolean = false) {
    val d = LocalDesign.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = d.textMuted, fontSize = 12.sp, modifier = Modifier.width(64.dp))
        Text(
            value, color = d.text, fontSize = if (mono) 11.sp else 13.sp,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            modifier = Modifier.weight(1f),
        )
    }
}

// Amount in whole PLATA (units / 1 000 000), three decimals.
fun formatPhone3(units: Long) = "%,.3f".format(Locale.US, units / 1_000_000.0)

// Amount in whole PLATA (units / 1 000 000), two decimals.
fun formatPhoneShort(units: Long) = "%,.2f".format(Locale.US, units / 1_000_000.0)

@Composable fun WalletActivity(
    rows: List<PaymentRow>,
    info: SeatInfo?,
    nowMs: Long, onAddress: (String) -> Unit, onBlock: (Long) -> Unit,
    initialRow: PaymentRow? = null,
    // Whether the three total tiles are shown above the lists.
    showTiles: Boolean = true,
) {
    val d = LocalDesign.current
    // The seat's earned total, when known, tops up what the payout rows add up to.
    val s = activitySummary(rows, nowMs, earnedTotal = info?.earnedUnits)

    if (showTiles) Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
        Tile("EARNED", "+" + formatPhoneShort(s.earned), Earned, Modifier.weight(1f))
        Tile("RECEIVED", "+" + formatPhoneShort(s.received), d.text, Modifier.weight(1f))
        Tile("SENT", "-" + formatPhoneShort(s.sent), Sent, Modifier.weight(1f))
    }

    if (s.days.isNotEmpty()) {
        SectionLabel("EARNINGS, DAY BY DAY", tight = !showTiles)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keying by label keeps each box's remembered animation tied to its day as the list
            // changes, so only a newly first box animates.
            s.days.forEachIndexed { i, day -> key(day.label) { DayBox(day, i == 0) } }
        }
    }

    SectionLabel("PAYMENTS")
    if (s.payments.isEmpty()) {
        Text("No payments yet.", color = d.textMuted, fontSize = 14.sp)
    } else {
        // At most one payment is expanded at a time. Tapping the open row closes it, and tapping
        // another row moves the detail there. initialRow lets the caller open one on first
        // display.
        var openRow by remember { mutableStateOf(initialRow) }
        Column(Modifier.fillMaxWidth()) {
            s.payments.forEach { row ->
                PaymentItem(row, nowMs,
                    onTap = { openRow = if (openRow == row) null else row })
                if (openRow == row)
                    PaymentDetail(row, nowMs, onAddress, onBlock)
                RowLine()
            }
        }
    }
}

// Arrow drawn as three strokes: pointing up for sent, down for received.
@Composable private fun GlyphArrow(up: Boolean, color: Color) {
    Canvas(Modifier.size(14.dp)) {
        val s = size.width
        val w = 1.5.dp.toPx()
        // The tip sits at 4% of the height for up or 96% for down. The shaft runs from the
        // opposite end to the tip, and both wings run from 20% and 80% across, at height mid, into
        // the tip.
        val tip = if (up) s * 0.04f else s * 0.96f
        val mid = if (up) s * 0.36f else s * 0.64f
        drawLine(color, Offset(s / 2, s - tip), Offset(s / 2, tip), strokeWidth = w)
        drawLine(color, Offset(s * 0.20f, mid), Offset(s / 2, tip), strokeWidth = w)
        drawLine(color, Offset(s * 0.80f, mid), Offset(s / 2, tip), strokeWidth = w)
    }
}

fun lockLine(l: SwapLock, nowMs: Long): String {
    val amount = formatPhoneShort(l.amountUnits) + " PLATA"
    val head = if (l.out) "Locked in a swap: $amount" else "Coming in a swap: $amount"
    // left is the number of milliseconds until the deadline; zero or less means it has passed.
    val left = l.deadlineMs - nowMs
    // After the deadline, an outgoing lock reads like "Locked in a swap: 1.50 PLATA, coming back",
    // and an incoming one ends in "expired".
    return if (left > 0L) "$head, ${timeLeft(left)} left"
    else if (l.out) "$head, coming back"
    else "$head, expired"
}

fun timeLeft(ms: Long): String {
    // Integer division truncates: 59_999 ms gives 0 mins, shown as "under 1 min"; 5_400_000 gives
    // "1 h 30 min"; 7_200_000 gives "2 h".
    val mins = ms / 60_000
    val h = mins / 60
    val m = mins % 60
    return when {
        mins < 1L -> "under 1 min"
        h == 0L -> "$m min"
        m == 0L -> "$h h"
        else -> "$h h $m min"
    }
}

// Day label plus the time of day; null when the row carries no timestamp.
fun momentLabel(atMs: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
    // Adds the 24-hour time in the same zone, for example "Yesterday 21:05". It returns null for
    // the same absent timestamps as dayLabel.
    val day = dayLabel(atMs, nowMs, zone) ?: return null
    return day + " " + Instant.ofEpochMilli(atMs).atZone(zone)
        .format(DateTimeFormatter.ofPattern("HH:mm", Locale.US))
}
