package org.telnotix.wallet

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    copiedRequest: Pair<String, String>? = null,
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
    Page(darkIcons = false) {
        val p = LocalDesign.current
        // The weight lets the scroll column take the space Page leaves, so the content scrolls
        // rather than overflowing the screen.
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
                // While background work is blocked the dot opens the Earn flow instead of the
                // status detail, so the one mark leads to the screen that can clear the block.
                StatusDot(state, if (state.backgroundBlocked) onEarn else onStatus)
            }

            // The connection log: how the wallet is reaching the network.
            val log = state.connection
            // The connection card shows only while there is a connection log. Its spacer goes with
            // it, so no gap is left when it is absent.
            if (log != null) {
                ConnectionCard(log, state.connectionNote, onCopyLog, onStatus, state)
                Spacer(Modifier.height(12.dp))
            }

            UpdateCard(update, onUpdate, onInstall)

            // A warm request link held for confirmation (full copy card).
            if (copiedRequest != null) {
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
                // Partners never see this banner, so the Earn entry here is for non-partners only.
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
            // The totals row appears only once the ledger has answered (recent is not null) and
            // there is something to sum: at least one row or a seat. A null recent means still
            // loading and shows no totals.
            val summary = state.recent?.takeIf { it.isNotEmpty() || state.seat != null }?.let {
                activitySummary(it, activityNow, seatEarnedUnits = state.seat?.earnedUnits)
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .plate(p, true, 24.dp)
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 18.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "YOUR BALANCE", color = p.textMuted, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium, letterSpacing = 2.6.sp,
                        modifier = Modifier.weight(1f),
                    )
                    LockButton(onLock)
                }
                // The font size repeats the same sum as the text below, so change both together or
                // the size will be picked for a number that is not shown.
                Text(
                    // Optimistic total: confirmed units plus bond units plus
                    // the offline delta, never below zero.
                    text = state.units?.let {
                        // Clamped at zero so a large negative offline delta never shows a minus
                        // balance. For example, 100 confirmed plus 20 bond minus 150 offline shows
                        // 0.
                        balanceText((it + state.bondUnits + state.offlineDelta).coerceAtLeast(0), p.textMuted)
                    } ?: AnnotatedString("..."),
                    // Shrink the type so the total fits.
                    fontSize = state.units?.let { balanceSize(formatPhone(it.plus(state.bondUnits).plus(state.offlineDelta).coerceAtLeast(0))) } ?: 48.sp,
                    fontWeight = FontWeight.Light,
                    color = p.text,
                    letterSpacing = (-1).sp,
                    softWrap = false,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "PLATA", color = p.text, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                        letterSpacing = 3.sp,
                    )
                    // Seat status as a plain text tail on the unit line,
                    // colored by its signal, no chip.
                    val seat = state.seat
                    if (seat != null) {
                        // The vouched flag is passed as whether vouchedBy is empty. A null signal
                        // from partnerLabel falls to the muted color.
                        val (seatText, seatPositive) = partnerLabel(
                            seat.seat, seat.vouchedBy.isEmpty(), seat.active, state,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            seatText,
                            color = when (seatPositive) {
                                true -> p.positive
                                false -> p.negative
                                null -> p.textMuted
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
                    seenAtMs = state.seenAt,
                    nowMs = activityNow,
                )
                // Its inputs treat missing internet as both offline and already tried, so the
                // last-seen line can appear before any attempt when the device has no connection.
                if (offlineLine != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(offlineLine, color = p.textMuted, fontSize = 13.sp)
                }
                // Passes the clock override as given. A null value is not replaced with
                // activityNow here.
                LockLines(state.locks, nowMs)
                val card = state.offlineCard
                if (card != null) {
                    OfflineCardPart(card, offline.manage)
                }
                state.pending?.let { line ->
                    Spacer(Modifier.height(6.dp))
                    // The color depends on the exact "Sending" prefix of the pending text. Any
                    // other wording reads as positive.
                    Text(
                        line,
                        color = if (line.startsWith("Sending")) p.negative else p.positive,
                        fontSize = 14.sp,
                    )
                }
                if (summary != null) {
                    Spacer(Modifier.height(16.dp))
                    PlateLine()
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        Total("EARNED", "+${formatPhoneShort(summary.earned)}", p.positive, Modifier.weight(1f))
                        Total("RECEIVED", "+${formatPhoneShort(summary.received)}", p.text, Modifier.weight(1f))
                        Total("SENT", "-${formatPhoneShort(summary.sent)}", p.negative, Modifier.weight(1f))
                    }
                }
            }
            // The offline note sits outside the plate, and offlineNoteBad picks its color from the
            // note text.
            state.offlineNote?.let { note ->
                Spacer(Modifier.height(8.dp))
                Text(note, color = if (offlineNoteBad(note)) p.negative else p.positive, fontSize = 13.sp)
            }

            Spacer(Modifier.height(12.dp))

            // Actions: a strip of equal flat squares. When the issuer is
            // unreachable the strip turns to nearby payments, and the lead
            // square becomes Pay nearby when the offline card allows it.
            val conductorMode = (state.tried && !state.online) || !state.internet
            // No internet switches to the nearby strip at once. An unreachable issuer does so only
            // after a try, so a fresh launch keeps the online strip until the first attempt fails.
            if (conductorMode) {
                // The card is nullable, so a missing card counts as not allowed and the lead
                // square stays Send.
                val nearby = state.offlineCard?.payNearby == true
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (nearby) {
                        ActionSquare("Pay nearby", Glyph.Send, Modifier.weight(1f), lead = true,
                            onClick = offline.pay)
                    } else {
                        ActionSquare("Send", Glyph.Send, Modifier.weight(1f), lead = true, onClick = onSend)
                    }
                    ActionSquare("Receive nearby", Glyph.Receive, Modifier.weight(1f), onClick = offline.receive)
                    // When nearby pay is allowed, Scan also goes to the offline pay flow rather
                    // than the online scanner.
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

            // The raw override goes through, so null reaches the activity views unchanged.
            HomeActivity(state, onAddress, onBlock, onClosePayment, onRetryPayment, nowMs, opened)

            Spacer(Modifier.height(12.dp))

            /* === GLASS FOOTER === */
            QuantumLine()

            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * A copied payment request, confirmed here before paying.
 */
@Composable
private fun CopiedRequestCard(
    address: String,
    amount: String,
    onPaySend: () -> Unit,
    onNotNow: () -> Unit,
) {
    val p = LocalDesign.current
    Plate(
        Modifier.fillMaxWidth(),
        padding = PaddingValues(18.dp),
        dark = true,
        borderColor = p.negative.copy(alpha = 0.3f),
    ) {
        Text("INCOMING REQUEST", color = p.negative, fontSize = 11.sp,
            letterSpacing = 2.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // A non-numeric or empty amount parses to null and is shown as 0 units.
        val body = formatPhone(amount.toLongOrNull() ?: 0L)
        Text(
            "Pay $body. Send it from the number you meant to use.",
            color = p.text, fontSize = 15.sp, lineHeight = 21.sp,
        )
        // The address, grouped and clamped to three lines.
        Spacer(Modifier.height(10.dp))
        // Splits the address into HASH_GROUP-sized groups separated by spaces. With a group size
        // of 4, "abcdefghij" becomes "abcd efgh ij". Past three lines the text ends in an
        // ellipsis.
        Text(
            address.chunked(HASH_GROUP).joinToString(" "),
            color = p.textSoft, fontSize = 13.sp, fontFamily = Mono,
            maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(14.dp))
        Glass(Modifier.fillMaxWidth().clickable(onClick = onPaySend), padding = PaddingValues(14.dp)) {
            Text("Pay $body", color = p.text, fontWeight = FontWeight.Medium,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Not now", color = p.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onNotNow).padding(6.dp),
        )
    }
}

/**
 * The single status mark; tapping it runs [onClick]. The halo pulses
 * while there is work to show.
 */
@Composable
private fun StatusDot(state: HomeState, onClick: () -> Unit) {
    // A wallet opened offline is not red; not tried yet reads neutral.
    val good = state.testNetwork || state.bgProven ||
        (state.online && state.internet && state.partner && state.locks == 0)
    // Not tried is checked before offline, so a wallet that has not attempted a connection reads
    // neutral, never warning. Offline is warning even when good would hold.
    val tone = when {
        !state.tried -> LocalDesign.current.textMuted
        // Offline is quiet either way: a calm warm tone, not an alarm.
        !state.online -> LocalDesign.current.warning
        good -> LocalDesign.current.positive
        else -> LocalDesign.current.warning
    }
    // Offline, the halo pulses only when locks or activity give it something to show. Online, it
    // follows good.
    val halo = when {
        !state.tried -> false
        !state.online -> state.locks > 0 || state.activityCount > 0
        else -> good
    }
    Box(
        Modifier.size(44.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        PStampThinking(size = 16.dp, accent = tone, peripheral = halo)
    }
}

@Composable
private fun LockButton(onClick: () -> Unit) {
    val p = LocalDesign.current
    // The role is set in semantics because clickable is called without one, so the LOCK text still
    // reads as a button.
    Text(
        "LOCK",
        color = p.text, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
        modifier = Modifier
            .semantics { role = Role.Button }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
private fun Total(label: String, value: String, color: Color, modifier: Modifier) {
    val p = LocalDesign.current
    Column(modifier, horizontalAlignment = Alignment.Start) {
        Text(label, color = p.textMuted, fontSize = 10.sp, letterSpacing = 1.8.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            fontFamily = Mono, maxLines = 1)
    }
}

// ═════════════════════════════════════════════════════════════════
// 1. GLASS ACTION SQUARE: flat square tile with a 1px border; the lead
// action is solid ink (role comes from weight, never color).
// ═════════════════════════════════════════════════════════════════
@Composable
fun ActionSquare(
    label: String,
    glyph: Glyph,
    modifier: Modifier = Modifier,
    lead: Boolean = false,
    /** Optional override for accessibility when the visible label is terse. */
    description: String? = null,
    onClick: () -> Unit,
) {
    val p = LocalDesign.current
    // The lead tile inverts the palette: the text color fills the tile, and the background color
    // draws the glyph and a 60% alpha label.
    val bg = if (lead) p.text else p.surfaceStrong
    val sub = if (lead) p.background.copy(alpha = 0.6f) else p.textMuted
    Box(
        modifier
            .aspectRatio(1f)
            .semantics {
                role = Role.Button
                // The description is set only when given. With none, no override is added and the
                // tile carries only its role.
                if (description != null) {
                    contentDescription = description
                }
            }
            .clickable(onClick = onClick)
            .background(bg)
            .border(1.dp, p.border),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                GlyphIcon(glyph, if (lead) p.background else p.text, stroke = 1.7f)
            }
            Spacer(Modifier.height(10.dp))
            // Two lines let longer labels such as "Receive nearby" wrap inside the square.
            Text(label, fontSize = 11.sp, letterSpacing = 2.2.sp, textAlign = TextAlign.Center, style = TextStyle(color = sub),
                fontWeight = FontWeight.Medium, maxLines = 2)
        }
    }
}

// ═════════════════════════════════════════════════════════════════
// 2. GLASS LINE ITEM: one actions row, full width of its container,
// with a border; tapping the row runs its action.
// ═════════════════════════════════════════════════════════════════
@Composable
fun LineItem(
    title: String,
    glyph: Glyph,
    onClick: () -> Unit,
) {
    val p = LocalDesign.current
    Row(
        Modifier
            .fillMaxWidth()
            .semantics { role = Role.Button }
            .clickable(onClick = onClick)
            .border(1.dp, p.border)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(36.dp).border(1.dp, p.border),
            contentAlignment = Alignment.Center,
        ) { GlyphIcon(glyph, p.text) }
        Spacer(Modifier.width(14.dp))
        Text(
            title, color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f), maxLines = 1,
        )
        Text("Opens", color = p.textMuted, fontSize = 12.sp, fontFamily = Mono)
    }
}

// Recent activity on Home: loading, empty, offline or online view.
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
    // Branch order matters. Loading comes first, then the empty view. Only then is offline
    // checked, so an empty wallet with no seat shows the empty view even while offline.
    when {
        state.recent == null -> {
            // Still loading, quiet until the ledger answers.
            Text(
                "ACTIVITY",
                color = LocalDesign.current.textMuted,
                fontSize = 10.sp,
                letterSpacing = 2.sp,
            )
        }
        // Empty rows still show the seat-aware view when a seat exists, since the seat alone has
        // something to report.
        state.recent.isEmpty() && state.seat == null ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                RecentWork(rows = state.recent, seatState = state.seat, onAddress = onAddress, onBlock = onBlock)
            }
        state.tried && !state.online ->
            OfflineActivity(
                rows = state.recent, nowMs = nowMs,
                onAddress = onAddress, onBlock = onBlock,
            )
        else ->
            OnlineActivity(
                rows = state.recent, nowMs = nowMs, opened = opened,
                onClosePayment = onClosePayment, onRetryPayment = onRetryPayment,
                onAddress = onAddress, onBlock = onBlock,
            )
    }
}
