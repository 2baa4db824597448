/*
 * Builds the wallet's home screen with Jetpack Compose as one scrolling column. From top to bottom
 * it shows a header with a status mark, then optional cards (connection log, update, copied
 * request, invitation, test faucet, partner banner), the balance plate, an action strip, share
 * tiles, the activity list and a footer. The displayed data comes from HomeState, UpdateState and
 * the other parameters, and every tap is passed back through the callback parameters. Local state
 * is limited to the scroll position, the lock lines' clock and the footer dialog flag. Wherever
 * text depends on time, the code uses nowMs when it is supplied and the system clock otherwise.
 */
package org.telnotix.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * GLASS Home: opal PLATA.
 */
@Composable
fun GlassHome(
    state: HomeState,
    onSend: () -> Unit,
    onReceive: () -> Unit,
    onEarn: () -> Unit,
    onFaucet: () -> Unit,
    onScanToPay: () -> Unit,
    update: UpdateState,
    onUpdate: () -> Unit,
    onInstall: () -> Unit,
    onLock: () -> Unit = {},
    onAddress: (String) -> Unit = {},
    onBlock: (Long) -> Unit = {},
    onClosePayment: () -> Unit = {},
    onRetryPayment: () -> Unit = {},
    // A request link that arrived warm, held until the user pays or dismisses.
    copiedRequest: Pair<String, String?>? = null,
    onPayCopied: () -> Unit = {},
    onDismissCopied: () -> Unit = {},
    // Clock override for the balance plate and activity; null uses the
    // system clock.
    nowMs: Long? = null,
    // Payment detail currently opened over Home, if any.
    opened: PaymentRow? = null,
    share: ShareState = ShareState(),
    onFollow: () -> Unit = {},
    onShareApp: () -> Unit = {},
    onCopyLink: () -> Unit = {},
    onSwap: () -> Unit = {},
    // Opens the connection status detail.
    onStatus: () -> Unit = {},
    onCopyLog: () -> Unit = {},
    offline: OfflineActions = OfflineActions(),
    // A pending mesh invitation, shown as a plate below the update card.
    invitation: InviteFound? = null,
    onSeeInvitation: () -> Unit = {},
    onDismissInvitation: () -> Unit = {},
) {
    // Modifier.weight on the Column below only compiles inside a row or column scope, so Page's
    // content lambda has to provide one.
    Page(darkIcons = false) {
        // Design tokens from the composition local; every colour and shape on this screen is read
        // from d.
        val d = LocalDesign.current
        // The column takes the height left over inside Page and scrolls, so stacked optional cards
        // push the activity list down instead of being clipped.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
        ) {
            // Logomark, wordmark, and one merged status mark.
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LogoMark(34.dp)
                Spacer(Modifier.width(10.dp))
                Wordmark(11.dp)
                Spacer(Modifier.weight(1f))
                // When background work is blocked, tapping the status mark opens the Earn flow
                // instead of the status detail, so the user lands where the block can be resolved.
                StatusDot(state, if (state.backgroundBlocked) onEarn else onStatus)
            }

            // The connection log: how the wallet is reaching the network.
            val log = state.connection
            if (log != null) {
                // The card's Close link calls onStatus, the same callback the status dot uses when
                // background work is not blocked.
                ConnectionCard(log, state.connectionNote, onCopyLog, onStatus, state)
                Spacer(Modifier.height(12.dp))
            }

            // No spacer follows here because UpdateCard adds its own trailing 12 dp and emits
            // nothing at all when there is nothing to show.
            UpdateCard(update, onUpdate, onInstall)

            // A warm request link held for confirmation (full copy card).
            if (copiedRequest != null) {
                // The pair is (recipient, amount); a null amount is shown as "Any amount" on the
                // card.
                CopiedRequestCard(copiedRequest.first, copiedRequest.second, onPayCopied, onDismissCopied)
                Spacer(Modifier.height(12.dp))
            }

            // A pending mesh invitation surfaces as a plate below the
            // update card.
            if (invitation != null) {
                InviteFoundPlate(invitation, onSeeInvitation, onDismissInvitation)
                Spacer(Modifier.height(12.dp))
            }

            // Test-network faucet only.
            if (state.testNetwork) {
                TestNetworkCard(state, onFaucet)
                Spacer(Modifier.height(12.dp))
            }

            // Non-partners get a single Earn banner here.
            if (!state.partner) {
                AccentBanner(
                    overline = "Become a partner",
                    title = "Your phone earns PLATA on Wi-Fi or mobile data.",
                    onClick = onEarn,
                )
                Spacer(Modifier.height(12.dp))
            }

            /* === GLASS BALANCE PLATE === */
            // Activity totals (earned, received, sent) for the plate.
            val activityNow = nowMs ?: System.currentTimeMillis()
            // Totals exist only once recent has loaded and either holds rows or a seat is present.
            // A null recent (still loading), or an empty list with no seat, leaves summary null
            // and hides the totals row.
            val summary = state.recent?.takeIf { it.isNotEmpty() || state.seat != null }?.let {
                activitySummary(it, activityNow, earnedTotal = state.seat?.earnedUnits)
            }

            // The balance plate: a heading with the lock button, the optimistic total, the unit
            // line with seat status, then optional offline, lock, offline-card, pending and totals
            // lines.
            Column(
                Modifier
                    .fillMaxWidth()
                    .plate(d, true, 24.dp)
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 18.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "YOUR BALANCE", color = d.textMuted, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium, letterSpacing = 2.6.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Opens the 24-word recovery view through onLock.
                    LockButton(onLock)
                }
                // The same sum is computed twice, once for the text and once for the font size
                // below, so both expressions must change together. While units is null the plate
                // shows "..." at 48 sp.
                Text(
                    // Optimistic total: confirmed units plus bond units plus
                    // the offline delta, never below zero.
                    text = state.units?.let {
                        // Example: units 1000, bondUnits 200 and offlineDelta -1500 sum to -300,
                        // which is shown as 0. With offlineDelta +50 the plate shows 1250.
                        balanceText((it + state.bondUnits + state.offlineDelta).coerceAtLeast(0), d.textMuted)
                    } ?: AnnotatedString("..."),
                    // Shrink the type so the total fits.
                    fontSize = state.units?.let { balanceSize(formatPhone((it + state.bondUnits + state.offlineDelta).coerceAtLeast(0))) } ?: 48.sp,
                    fontWeight = FontWeight.Light,
                    color = d.text,
                    letterSpacing = (-1).sp,
                    softWrap = false,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "PLATA", color = d.text, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                        letterSpacing = 3.sp,
                    )
                    // Seat status as a plain text tail on the unit line,
                    // colored by its signal, no chip.
                    val seat = state.seat
                    if (seat != null) {
                        // An empty vouchedBy list is passed as the founder flag, so a seat nobody
                        // vouched for is labelled FOUNDER.
                        val (seatText, seatPositive) = partnerLabel(
                            seat.seat, seat.vouchedBy.isEmpty(), seat.active, state,
                        )
                        Spacer(Modifier.width(12.dp))
                        // The tri-state from partnerLabel picks the colour: true is positive,
                        // false is negative, and null (left or no earning box) is muted.
                        Text(
                            seatText,
                            color = when (seatPositive) {
                                true -> d.positive
                                false -> d.negative
                                null -> d.textMuted
                            },
                            fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp,
                            maxLines = 1,
                        )
                    }
                }
                // One quiet "last seen" line while the wallet is offline.
                val offlineLine = offlineLine(
                    online = state.online && state.internet,
                    tried = state.tried || !state.internet,
                    seenAt = state.seenAt,
                    nowMs = activityNow,
                )
                // offlineLine only sees online as true when both state.online and state.internet
                // hold, and tried is forced true once internet is down, so losing the device
                // connection counts as a finished attempt. A null result means no line is shown.
                if (offlineLine != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(offlineLine, color = d.textMuted, fontSize = 13.sp)
                }
                // The raw nowMs is passed through so LockLines can run its own ticking clock when
                // no fixed time is supplied.
                LockLines(state.locks, nowMs)
                val card = state.offlineCard
                if (card != null) {
                    // The card's manage action uses the same offline.manage callback as the Go
                    // offline entry further down.
                    OfflineCardPart(card, offline.manage)
                }
                // The colour is chosen by prefix. A line starting with "Sending" is drawn in the
                // negative colour; any other pending line, such as an incoming one, is drawn
                // positive.
                state.pending?.let { line ->
                    Spacer(Modifier.height(6.dp))
                    Text(
                        line,
                        color = if (line.startsWith("Sending")) d.negative else d.positive,
                        fontSize = 14.sp,
                    )
                }
                // The three totals each take weight 1f, so they split the plate width into equal
                // columns.
                if (summary != null) {
                    Spacer(Modifier.height(16.dp))
                    PlateLine()
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        Total("EARNED", "+${formatPhoneShort(summary.earned)}", d.positive, Modifier.weight(1f))
                        Total("RECEIVED", "+${formatPhoneShort(summary.received)}", d.text, Modifier.weight(1f))
                        Total("SENT", "-${formatPhoneShort(summary.sent)}", d.negative, Modifier.weight(1f))
                    }
                }
            }
            // The offline note sits outside the plate, and offlineNoteBad decides whether it reads
            // as an error or a success.
            state.offlineNote?.let { note ->
                Spacer(Modifier.height(8.dp))
                Text(note, color = if (offlineNoteBad(note)) d.negative else d.positive, fontSize = 13.sp)
            }

            Spacer(Modifier.height(12.dp))

            // Actions: a strip of equal flat squares. When the issuer is
            // unreachable the strip turns to nearby payments, and the lead
            // square becomes Pay nearby when the offline card allows it.
            val nearbyMode = (state.tried && !state.online) || !state.internet
            // Example: tried = true, online = false, internet = true gives nearby mode. tried =
            // false with the same values keeps the online strip while the first attempt is still
            // pending. internet = false forces nearby mode whatever else holds.
            if (nearbyMode) {
                // A null offline card counts as not allowing Pay nearby.
                val nearby = state.offlineCard?.payNearby == true
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // In nearby mode Swap is dropped, so three squares share the width instead of
                    // four.
                    if (nearby) {
                        ActionSquare("Pay nearby", Glyph.Send, Modifier.weight(1f), lead = true,
                            onClick = offline.pay)
                    } else {
                        ActionSquare("Send", Glyph.Send, Modifier.weight(1f), lead = true, onClick = onSend)
                    }
                    ActionSquare("Receive nearby", Glyph.Receive, Modifier.weight(1f), onClick = offline.receive)
                    // Scan follows the lead square: it goes to offline pay when Pay nearby is
                    // allowed, and to the normal scanner otherwise.
                    ActionSquare("Scan", Glyph.Scan, Modifier.weight(1f), description = "Scan to pay", onClick = if (nearby) offline.pay else onScanToPay)
                }
            } else {
                // Online: Send, Receive, Scan and Swap.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ActionSquare(
                        "Send", Glyph.Send, Modifier.weight(1f), lead = true, onClick = onSend,
                    )
                    ActionSquare(
                        "Receive", Glyph.Receive, Modifier.weight(1f), onClick = onReceive,
                    )
                    ActionSquare(
                        "Scan", Glyph.Scan, Modifier.weight(1f), description = "Scan to pay", onClick = onScanToPay,
                    )
                    ActionSquare(
                        "Swap", Glyph.Swap, Modifier.weight(1f), onClick = onSwap,
                    )
                }
            }
            // Entry to the offline payment tools.
            LineItem("Go offline", Glyph.Offline, offline.manage)
            /* === OPAL INVITE === */
            ShareTiles(share, onFollow, onShareApp, onCopyLink)

            Spacer(Modifier.height(20.dp))

            // The raw nowMs is passed on; HomeActivity falls back to the system clock itself.
            HomeActivity(state, onAddress, onBlock, onClosePayment, onRetryPayment, nowMs, opened)

            Spacer(Modifier.height(12.dp))

            /* === GLASS FOOTER === */
            QuantumLine()

            Spacer(Modifier.height(16.dp))
        }
    }
}

// One line per pending lock. Without a fixed time the clock is refreshed every 15 s;
// outgoing locks are muted, the others use the positive colour.
@Composable
private fun LockLines(locks: List<SwapLock>, nowMs: Long?) {
    // With no locks, nothing is drawn and no ticking effect is started.
    if (locks.isEmpty()) return
    val d = LocalDesign.current
    // Seeded once from the fixed time or the clock; afterwards only the loop below writes to it.
    val tick = remember { mutableLongStateOf(nowMs ?: System.currentTimeMillis()) }
    LaunchedEffect(nowMs) {
        // The condition never changes inside one effect, so the loop either never runs or runs
        // until the effect is cancelled when nowMs changes or the composable leaves.
        while (nowMs == null) {
            tick.longValue = System.currentTimeMillis()
            // Lock lines can lag real time by up to 15 s between refreshes.
            delay(15_000)
        }
    }
    locks.forEach { lock ->
        Spacer(Modifier.height(6.dp))
        // Reading tick.longValue here makes each write from the loop recompose these lines.
        val line = lockLine(lock, tick.longValue)
        Text(line, color = if (lock.out) d.textMuted else d.positive, fontSize = 13.sp)
    }
}

// Status indicator: a coloured dot and a label. Positive when the status is good,
// muted when unknown, negative when it failed; the dot glows unless the status is unknown.
// Tappable when a click handler is given.
@Composable
private fun StatusDot(state: HomeState, onClick: (() -> Unit)? = null) {
    val d = LocalDesign.current
    // homeStatus returns the label and a tri-state: true is good, false has failed, null is
    // unknown.
    val (label, ok) = homeStatus(state)
    val color = when (ok) { true -> d.positive; null -> d.textMuted; false -> d.negative }
    Row(
        Modifier
            .clip(d.shape(4.dp))
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
            else Modifier)
            .padding(start = 10.dp, end = 0.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 7 dp square dot. The shadow is applied before the background so the glow sits behind
        // the fill, and it is left out when the status is unknown.
        Box(
            Modifier.size(7.dp)
                .then(if (ok == null) Modifier else Modifier.shadow(
                    5.dp, ambientColor = color, spotColor = color))
                .background(color)
        )
        Spacer(Modifier.width(8.dp))
        Text(label, color = d.text.copy(alpha = 0.85f), fontSize = 13.sp,
            fontWeight = FontWeight.Medium)
    }
}

/**
 * Shows a request link held for confirmation. "Review and pay" calls onSend, which GlassHome wires
 * to onPayCopied, and Dismiss calls onDismiss; the card itself sends nothing.
 */
@Composable
private fun CopiedRequestCard(
    recipient: String,
    amount: String?,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
) {
    val design = LocalDesign.current
    // One shape feeds both the glass fill and the edge, so the border follows the fill outline
    // exactly.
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
        // The amount string is shown as given with " PLATA" appended; it is not reformatted here.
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
        // The primary action goes through onSend, so any review step is left to the caller.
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
    // Modifier.size makes the canvas square, so every coordinate below is a fraction of the width.
    // Example: at 18 dp on a 2x display, side is 36 px and the Send shaft runs from (18, 36) to
    // (18, 1.44).
    Canvas(modifier = Modifier.size(size)) {
        val side = this.size.width
        val stroke = strokeWidth.toPx()
        when (glyph) {
            // An upward arrow: a shaft from the bottom edge to near the top, with two head strokes
            // meeting at the tip.
            Glyph.Send -> {
                drawLine(color, Offset(side / 2, side), Offset(side / 2, side * 0.04f), stroke)
                drawLine(color, Offset(side * 0.20f, side * 0.36f), Offset(side / 2, side * 0.04f), stroke)
                drawLine(color, Offset(side * 0.80f, side * 0.36f), Offset(side / 2, side * 0.04f), stroke)
            }
            // A downward arrow into an open tray. The shaft stops at 0.62 while the heads meet at
            // 0.64, and the last three lines draw the tray's sides and floor.
            Glyph.Receive -> {
                drawLine(color, Offset(side / 2, 0f), Offset(side / 2, side * 0.62f), stroke)
                drawLine(color, Offset(side * 0.25f, side * 0.38f), Offset(side / 2, side * 0.64f), stroke)
                drawLine(color, Offset(side * 0.75f, side * 0.38f), Offset(side / 2, side * 0.64f), stroke)
                drawLine(color, Offset(0f, side * 0.70f), Offset(0f, side), stroke)
                drawLine(color, Offset(0f, side), Offset(side, side), stroke)
                drawLine(color, Offset(side, side * 0.70f), Offset(side, side), stroke)
            }
            Glyph.Scan -> {
                // Each corner bracket has arms 0.32 of the side long, pointing inward. Example: at
                // corner (side, 0), dx = -arm and dy = +arm, so the arms go left and down.
                val arm = side * 0.32f
                val corners = listOf(0f to 0f, side to 0f, 0f to side, side to side)
                corners.forEach { (cx, cy) ->
                    val dx = if (cx == 0f) arm else -arm
                    val dy = if (cy == 0f) arm else -arm
                    drawLine(color, Offset(cx, cy), Offset(cx + dx, cy), stroke)
                    drawLine(color, Offset(cx, cy), Offset(cx, cy + dy), stroke)
                }
                // A horizontal scan line across the middle, inset 0.18 from each side.
                drawLine(color, Offset(side * 0.18f, side / 2), Offset(side * 0.82f, side / 2), stroke)
            }
            // Two horizontal arrows: the top one has its head at the right end, the bottom one at
            // the left end.
            Glyph.Swap -> {
                drawLine(color, Offset(0f, side * 0.30f), Offset(side, side * 0.30f), stroke)
                drawLine(color, Offset(side * 0.72f, side * 0.06f), Offset(side, side * 0.30f), stroke)
                drawLine(color, Offset(0f, side * 0.70f), Offset(side, side * 0.70f), stroke)
                drawLine(color, Offset(side * 0.28f, side * 0.94f), Offset(0f, side * 0.70f), stroke)
            }
            Glyph.Offline -> {
                // bars
                for (i in 0 until 4) {
                    // Bars stand at x = 0.14, 0.38, 0.62 and 0.86 of the side, with tops at 0.78,
                    // 0.58, 0.38 and 0.18, so they rise left to right.
                    val x = side * (0.14f + i * 0.24f)
                    val top = side * (0.78f - i * 0.20f)
                    drawLine(color, Offset(x, side), Offset(x, top), stroke)
                }
                // A diagonal slash from near the top-left to near the bottom-right crosses out the
                // bars.
                drawLine(color, Offset(0f, side * 0.08f), Offset(side, side * 0.96f), stroke)
            }
        }
    }
}

/**
 * A fixed 80 dp action square. The lead square gets the metal gradient, a white edge and onMetal
 * content, while the others use glass. description defaults to the title and becomes the
 * accessibility click label, as with "Scan to pay".
 */
@Composable
fun ActionSquare(
    title: String,
    glyph: Glyph,
    modifier: Modifier,
    lead: Boolean = false,
    description: String? = title,
    onClick: () -> Unit,
) {
    val d = LocalDesign.current
    val shape = d.shape(9.dp)
    // The caller's modifier comes first so a row weight applies, then the fixed height.
    val base = modifier.height(80.dp)
    val surface = if (lead) {
        base.then(
            Modifier.clip(shape).background(Brush.linearGradient(d.metal))
                .edge(1.dp, Color.White.copy(alpha = 0.3f), shape)
        )
    } else {
        base.then(Modifier.glass(d, shape))
    }
    // clickable is applied last, on the full styled surface, so the whole square is the touch
    // target.
    Column(
        modifier = surface.clickable(onClickLabel = description, role = Role.Button, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The lead glyph uses a 2 dp stroke to stand out against the metal fill.
        GlyphDrawing(
            glyph, if (lead) d.onMetal else d.tint,
            size = 21.dp, strokeWidth = if (lead) 2.dp else 1.6.dp,
        )
        Spacer(Modifier.height(9.dp))
        Text(
            title, color = if (lead) d.onMetal else d.text.copy(alpha = 0.9f),
            fontSize = 12.sp, fontWeight = if (lead) FontWeight.SemiBold else FontWeight.Medium,
            softWrap = false, maxLines = 1,
        )
    }
}

/**
 * A 52 dp full-width row with a glyph, a label and a chevron, followed by a divider. The divider
 * sits outside the row, so it is not part of the click area.
 */
@Composable
fun LineItem(text: String, glyph: Glyph, onClick: () -> Unit) {
    val d = LocalDesign.current
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).height(52.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        GlyphDrawing(glyph, d.tint, size = 17.dp)
        Spacer(Modifier.width(13.dp))
        Text(text, Modifier.weight(1f), color = d.text.copy(alpha = 0.9f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // Right-pointing chevron
        Canvas(Modifier.size(9.dp)) {
            val w = size.width; val sw = 1.4.dp.toPx()
            // Two strokes meet at (0.75w, 0.5w) to form a right-pointing chevron.
            drawLine(d.textMuted, Offset(w * 0.25f, 0f), Offset(w * 0.75f, w / 2), strokeWidth = sw)
            drawLine(d.textMuted, Offset(w * 0.75f, w / 2), Offset(w * 0.25f, w), strokeWidth = sw)
        }
    }
    RowLine()
}

/**
 * A small muted label above a monospace value. The value is kept to one unwrapped line, so long
 * values are clipped rather than reflowed.
 */
@Composable private fun Total(label: String, value: String, color: Color, modifier: Modifier) {
    val d = LocalDesign.current
    Column(modifier) {
        Text(
            label,
            color = d.textMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 2.4.sp,
            maxLines = 1,
        )
        Spacer(Modifier.height(5.dp))
        Text(
            value,
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** A fixed-height glass tile: [glyph] drawn in [color], then [title] and a one-line [detail]
 * at the bottom. [bordered] adds a tinted edge around the tile. */
@Composable fun ActionTile(
    title: String,
    detail: String,
    modifier: Modifier,
    color: Color,
    glyph: Glyph,
    onClick: () -> Unit,
    bordered: Boolean = false,
) {
    val d = LocalDesign.current
    Column(
        modifier
            .height(104.dp)
            .glass(d, d.shape(9.dp))
            .then(if (bordered) Modifier.edge(1.dp, d.tint.copy(alpha = 0.70f), d.shape(9.dp)) else Modifier)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
    ) {
        GlyphDrawing(glyph, color, 20.dp)
        // The weighted spacer pushes the title and detail to the bottom of the 104 dp tile
        // whatever the glyph size.
        Spacer(Modifier.weight(1f))
        Text(title, color = d.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Text(detail, color = d.textMuted, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1)
    }
}

/**
 * The activity section: a heading, then any pending payment box, then exactly one of a loading
 * line, an empty message, or the full list.
 */
@Composable
private fun HomeActivity(
    state: HomeState,
    onAddress: (String) -> Unit,
    onBlock: (Long) -> Unit,
    onClosePayment: () -> Unit,
    onRetryPayment: () -> Unit,
    nowMs: Long?,
    opened: PaymentRow?,
) {
    val d = LocalDesign.current
    Text("MY ACTIVITY", color = d.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.6.sp)
    Spacer(Modifier.height(8.dp))
    val payment = state.payment
    // A pending payment sits above the list in every list state, including while loading.
    if (payment != null) { PaymentBox(payment, onClosePayment, onRetryPayment); Spacer(Modifier.height(10.dp)) }
    val recent = state.recent
    // A null recent means payments are still being read, as distinct from an empty list.
    if (recent == null) {
        Text("Reading your payments: a few seconds...", color = d.textMuted, fontSize = 14.sp)
    } else if (recent.isEmpty() && state.seat == null) {
        // While a payment is pending, the empty state explains where it will appear instead of
        // saying there is nothing.
        Text(
            if (state.payment != null) "Your payment shows here once it is final."
            else "No payments yet.",
            color = d.textMuted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    } else {
        // Without a supplied clock the activity list is dated against the current time.
        WalletActivity(
            recent,
            state.seat,
            nowMs ?: System.currentTimeMillis(),
            onAddress,
            onBlock,
            opened,
            false,
        )
    }
}

/**
 * The 24-word entry: a drawn padlock in a 40 dp target with its own click label and content
 * description for accessibility.
 */
@Composable
private fun LockButton(onClick: () -> Unit) {
    val d = LocalDesign.current
    // offset moves the target 11 dp to the right after layout, so the row still reserves its
    // unshifted space.
    Box(
        modifier = Modifier
            .offset(x = 11.dp)
            .size(40.dp)
            .clip(d.shape(6.dp))
            .clickable(
                onClickLabel = "Show your 24 words",
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = "Your 24 words" },
        contentAlignment = Alignment.Center,
    ) {
        val tint = d.text.copy(alpha = 0.7f)
        Canvas(modifier = Modifier.size(17.dp)) {
            // shackle
            val w = size.width
            val stroke = 1.5.dp.toPx()
            // Draws a polyline through the points scaled by w. n points give n - 1 segments, and a
            // single point draws nothing.
            fun seg(vararg pts: Pair<Float, Float>) {
                val path = pts.toList()
                for (i in 0 until path.size - 1) {
                    val a = path[i]; val b = path[i + 1]
                    drawLine(tint, Offset(a.first * w, a.second * w), Offset(b.first * w, b.second * w), strokeWidth = stroke)
                }
            }
            // The shackle runs from (0.3, 0.46) up over the top to (0.7, 0.46). The body below
            // repeats its first point so the rectangle closes in four segments.
            seg(0.3f to 0.46f, 0.3f to 0.20f, 0.4f to 0.06f, 0.6f to 0.06f, 0.7f to 0.20f, 0.7f to 0.46f)
            // body
            seg(0.12f to 0.46f, 0.88f to 0.46f, 0.88f to 1.0f, 0.12f to 1.0f, 0.12f to 0.46f)
            // keyhole stem
            seg(0.5f to 0.64f, 0.5f to 0.82f)
        }
    }
}

/** Full-width text button about post-quantum protection; tapping it opens
 *  an explanatory dialog.
 */
@Composable
private fun QuantumLine() {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    val d = LocalDesign.current
    TextButton(
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            "Post-quantum protected. How it works",
            color = d.textMuted, fontSize = 14.sp,
        )
    }
    // Tapping outside the dialog or pressing Done both just clear the flag.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text("Done") }
            },
            title = { Text("Post-quantum protection") },
            text = {
                Text(
                    "Your encryption key is post-quantum: PQXDH Hybrid " +
                        "pairs X25519 with ML-KEM-768. Your recovery phrase " +
                        "is encrypted the same way at rest. Parley, the " +
                        "agreement protocol, protects a settled agreement " +
                        "from being forged or tampered with afterwards.",
                )
            },
        )
    }
}

/**
 * Partner label + liveness tint.
 *
 * @return `(label, earnRole)` where `earnRole` is `true` for the founder seat,
 * `null` for a seat that has left or when there is no earning box, and
 * otherwise the liveness reported by [boxWord] for the local earning box.
 */
fun partnerLabel(seat: Long, founder: Boolean, active: Boolean, state: HomeState): Pair<String, Boolean?> {
    // Order matters: founder wins over active. Example: seat 7, active, no earning box gives
    // "PARTNER 7" with null. With an earning box it gives "PARTNER 7 · " plus the uppercased
    // boxWord word and its liveness. An inactive seat gives "PARTNER 7 · LEFT" with null.
    return when {
        founder -> "FOUNDER" to true
        active -> {
            val (word, live) = boxWord(
                state.earning ?: return "PARTNER $seat" to null,
                state.backgroundBlocked,
            )
            "PARTNER $seat \u00b7 ${word.uppercase()}" to live
        }
        else -> "PARTNER $seat \u00b7 LEFT" to null
    }
}

// Connection panel: header, earning and payment rows, the day line and the latest log entries.
@Composable
fun ConnectionCard(
    log: ConnectionLog,
    copied: String?,
    onCopy: () -> Unit,
    onClose: () -> Unit,
    home: HomeState? = null,
) {
    // now is read during composition and is not refreshed on a timer; time-based rows change only
    // when the card recomposes.
    val d = LocalDesign.current
    val now = System.currentTimeMillis()
    val panel = plateShape()
    // Status shade: good, bad, or unknown.
    val connectionShade = remember(d) {
        { ok: Boolean? ->
            when (ok) {
                true -> d.positive
                false -> d.negative
                null -> d.textMuted
            }
        }
    }
    Column(
        Modifier.fillMaxWidth().glass(d, panel)
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "CONNECTION",
                color = d.textMuted,
                fontSize = 11.sp,
                letterSpacing = 2.sp,
                modifier = Modifier.weight(1f),
            )
            Text("Close", color = d.textMuted, fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onClose).padding(4.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Without a HomeState no EARNING row is built, and listOfNotNull also drops it when
        // earningRow returns null.
        val earning = home?.let { earningRow(it, now) }
        listOfNotNull(
            earning?.let { "EARNING" to it },
            "PAYMENTS" to connectionNow(log, home?.internet ?: true, false),
        ).forEach { (label, line) ->
            val (text, ok) = line
            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                Text(label, color = d.textMuted, fontSize = 10.sp, letterSpacing = 1.5.sp,
                    modifier = Modifier.width(76.dp).padding(top = 3.dp))
                Box(Modifier.padding(top = 6.dp).size(7.dp).background(connectionShade(ok)))
                Spacer(Modifier.width(8.dp))
                Text(text, color = d.text, fontSize = 15.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(connectionDay(log), color = d.textMuted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // Example: with 20 entries, the last 12 are kept (the 9th to the 20th) and shown with the
        // 20th first.
        val recent = log.entries.takeLast(12).reversed() // most recent first
        if (recent.isEmpty()) {
            Text("Nothing written yet.", color = d.textMuted, fontSize = 13.sp)
        }
        recent.forEach { e ->
            Row(Modifier.padding(vertical = 2.dp)) {
                Text(entryTime(e), color = d.textMuted, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(8.dp))
                val subject = entrySubject(e)
                val line = buildAnnotatedString {
                    // A non-empty subject becomes an uppercased, muted prefix followed by two
                    // spaces; with an empty subject only the text is shown.
                    if (subject.isNotEmpty()) {
                        pushStyle(SpanStyle(color = d.textMuted))
                        append(subject.uppercase() + "  ")
                        pop()
                    }
                    append(e.text)
                }
                // The line's base colour follows entryGood, while the subject span keeps its muted
                // style on top of it.
                Text(line, color = connectionShade(entryGood(e)), fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        GlassButton("Copy log", height = 44.dp, onClick = onCopy)
        // Feedback after copying, such as a confirmation, appears under the button when given.
        copied?.let { Spacer(Modifier.height(6.dp)); Text(it, color = d.textMuted, fontSize = 13.sp) }
    }
}

// The update card: an offered release with its notes, the download as it runs, the install once
// it is ready, and the warning when this copy differs from the published one. Shows nothing when
// there is nothing to tell.
@Composable
private fun UpdateCard(update: UpdateState, onUpdate: () -> Unit, onInstall: () -> Unit) {
    val release = update.available
    // When nothing is worth telling, the card returns before drawing and also skips its trailing
    // spacer.
    if (release == null && update.readyPath == null && !update.notGenuine && update.message == null) return
    val d = LocalDesign.current
    Column(Modifier.fillMaxWidth().plate(d).padding(horizontal = 18.dp, vertical = 16.dp)) {
        // The not-genuine warning comes first, above any update offer.
        if (update.notGenuine) {
            PlateLabel("Warning")
            Spacer(Modifier.height(6.dp))
            Text(NOT_GENUINE_TITLE, color = d.negative, fontSize = 16.sp)
            Spacer(Modifier.height(4.dp))
            Text(NOT_GENUINE_TEXT, color = d.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
        if (release != null || update.readyPath != null) {
            // The gap is only added when the warning sits above the update part.
            if (update.notGenuine) Spacer(Modifier.height(14.dp))
            PlateLabel("Update")
            Spacer(Modifier.height(6.dp))
            // Without a release the name falls back to plain "Plata", as when a download is ready
            // but no offer is held.
            val name = release?.versionName?.let { "Plata $it" } ?: "Plata"
            // Checked in order: a ready download beats a running one, which beats a fresh offer.
            // With both readyPath and release set, only Install is shown.
            when {
                update.readyPath != null -> {
                    Text("$name is ready", color = d.text, fontSize = 18.sp)
                    Spacer(Modifier.height(12.dp))
                    LiquidButton("Install", onClick = onInstall)
                }
                update.downloading && release != null ->
                    Text(downloadLine(update.downloadedBytes, release.sizeBytes), color = d.textMuted, fontSize = 14.sp)
                release != null -> {
                    Text("$name is out", color = d.text, fontSize = 18.sp)
                    // Each previewed note line becomes a bullet under the headline.
                    notesPreview(release.notes).forEach {
                        Spacer(Modifier.height(4.dp))
                        Text("\u2022 $it", color = d.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    LiquidButton("Update", onClick = onUpdate)
                }
            }
        }
        // Any message is shown under whichever update state is active, or alone when nothing else
        // is.
        update.message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = d.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
    // This trailing gap belongs to the card, so GlassHome adds none after it.
    Spacer(Modifier.height(12.dp))
}

// The test network's faucet: one button for test coins and the faucet's last word.
@Composable
private fun TestNetworkCard(state: HomeState, onFaucet: () -> Unit) {
    val d = LocalDesign.current
    Column(Modifier.fillMaxWidth().plate(d).padding(horizontal = 18.dp, vertical = 16.dp)) {
        PlateLabel("Test network")
        Spacer(Modifier.height(10.dp))
        // The button stays tappable while busy, but the guard stops a second request from starting
        // until faucetBusy clears.
        GlassButton(if (state.faucetBusy) "Asking..." else "Get 100 test PLATA", onClick = { if (!state.faucetBusy) onFaucet() })
        state.faucetMessage?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = d.textMuted, fontSize = 13.sp)
        }
    }
}

// A tappable plate with a small overline and a one-line title.
@Composable
private fun AccentBanner(overline: String, title: String, onClick: () -> Unit) {
    val d = LocalDesign.current
    Column(
        Modifier.fillMaxWidth().plate(d).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
    ) {
        // The overline is uppercased here, so callers pass it in normal case.
        Text(overline.uppercase(), color = d.tint, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
        Spacer(Modifier.height(4.dp))
        Text(title, color = d.text, fontSize = 15.sp, lineHeight = 21.sp)
    }
}
