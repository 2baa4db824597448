/*
 * Draws three read-only explorer screens from one shared ExplorerState: a search and network
 * summary page, one block's detail, and one address's balance and payments. The screens hold
 * almost no state of their own; they render whatever the caller has put in ExplorerState and
 * report taps back through callbacks such as onSearch, onGo, onBlock and onAddress. Every visible
 * address is wired to onAddress, so a caller that loads the address and shows AddressScreen lets
 * the user hop from screen to screen. The private helpers Card, Fact, SectionTitle and Status keep
 * spacing and colours the same across all three screens.
 */
package org.telnotix.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The read-only explorer: look up an address, browse the latest blocks and
// their payments; addresses tap through.

@Composable
private fun Card(content: @Composable () -> Unit) {
    // Full-width surface with the shared card shape; the content lambda is placed in a padded
    // Column, so children stack vertically with 18dp sides and 14dp top and bottom.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape(),
        color = MaterialTheme.colorScheme.surface,
    ) { Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) { content() } }
}

@Composable
private fun Fact(label: String, value: String) {
    // One label and value pair on a single line, label on the left and value pushed to the right
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        Spacer(Modifier.width(12.dp))
        // The weight makes the value take all width left after the label and spacer, so a long
        // value such as a block hash is cut with an ellipsis on one line rather than wrapping or
        // pushing the label out.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SectionTitle(title: String) {
    // Emits directly into the caller's Column, so the heading gets 18dp of space above and 8dp
    // below with no wrapper of its own.
    Spacer(Modifier.height(18.dp))
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(8.dp))
}

// One payment row. Sign and tint follow the direction; payouts come from the
// network. Addresses tap through.
@Composable
fun PaymentLine(p: PaymentRow, onAddress: (String) -> Unit) {
    // Left column takes the spare width; the amount on the right keeps its natural width because
    // it neither wraps nor has a weight.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // The first matching branch wins, so a payout row is labelled Payouts even if it also
            // carries a direction.
            when {
                p.payout -> Text("Payouts", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
                // Incoming: only the sender is shown, and tapping it passes the full, unshortened
                // address to onAddress.
                p.direction == "in" -> Text(
                    "From " + shortAddress(p.from),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.clickable { onAddress(p.from) },
                )
                // Outgoing: only the recipient is shown and tappable.
                p.direction == "out" -> Text(
                    "To " + shortAddress(p.to),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.clickable { onAddress(p.to) },
                )
                else -> {
                    // Any other direction, including null, shows both ends on two lines, each
                    // tappable on its own.
                    Text(
                        shortAddress(p.from),
                        color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace, maxLines = 1,
                        modifier = Modifier.clickable { onAddress(p.from) },
                    )
                    Text(
                        "to " + shortAddress(p.to),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace, maxLines = 1,
                        modifier = Modifier.clickable { onAddress(p.to) },
                    )
                }
            }
            when {
                // Second line: payouts get the network caption, rows with any direction get the
                // block height, and a row with no payout and a null direction gets no second line.
                p.payout -> Text(
                    "From the network. Latest: block " + formatCount(p.height),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                p.direction != null -> Text(
                    text = "Block " + formatCount(p.height),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
        // For example an "out" row of 5 units shows "-" before the formatted amount, an "in" row
        // shows "+", and a row with neither shows no sign.
        val sign = when {
            p.payout -> "+"
            p.direction == "in" -> "+"
            p.direction == "out" -> "-"
            else -> ""
        }
        Text(
            text = sign + formatPhone(p.amountUnits),
            color = when {
                p.payout -> LocalDesign.current.positive
                p.direction == "out" -> LocalDesign.current.negative
                else -> MaterialTheme.colorScheme.onSurface
            },
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
private fun Status(state: ExplorerState) {
    // The two checks are independent, so the loading line and the error can both show at the same
    // time.
    if (state.loading) Text("Asking the network...", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    if (state.error != null) Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
}

@Composable
fun ExplorerScreen(
    state: ExplorerState,
    onSearch: (String) -> Unit,
    onGo: () -> Unit,
    onMine: () -> Unit,
    onBlock: (Long) -> Unit,
    onBack: () -> Unit,
    onAddress: (String) -> Unit = {},
    heartbeat: (@Composable () -> Unit)? = null,
) {
    // Page supplies the column that the weighted scroll area below fills.
    Page(showBackdrop = false) {
        TopBar("Explorer", onBack)
        // Taking the remaining height with weight and then scrolling keeps the top bar fixed while
        // everything below it scrolls.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field only shows state.search; each keystroke goes to onSearch, so the text only
            // changes when the caller writes it back into the state.
            OutlinedTextField(
                value = state.search,
                onValueChange = onSearch,
                placeholder = { Text("Address, any identity") },
                singleLine = true,
                modifier = Modifier.weight(1f),
                shape = fieldShape(),
            )
            Spacer(Modifier.width(8.dp))
            // The lookup itself is left to onGo, which is expected to read the query from the
            // state.
            TextButton(onClick = onGo) { Text("Look up", color = MaterialTheme.colorScheme.primary) }
        }
        Spacer(Modifier.height(4.dp))
        Status(state)
        // Optional extra content below the status line; when present the block list is hidden.
        heartbeat?.invoke()
        val network = state.network
        // The whole Network section, including the developers' fund link, appears only once the
        // network summary has loaded.
        if (network != null) {
            SectionTitle("Network")
            Card {
                // Remembered inside the card, so the open or closed state survives recomposition
                // but starts closed again whenever the section leaves and re-enters composition,
                // for example when network goes null and back.
                var expanded by remember { mutableStateOf(false) }
                // A missing last cycle is treated as an empty list here and as a count of 0 below,
                // so the header still renders.
                val cyclePayments = network.lastCycle?.payments ?: emptyList()
                // The header toggles only when there is something to list; with no payments a tap
                // does nothing and no arrow is drawn.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { if (cyclePayments.isNotEmpty()) expanded = !expanded },
                ) {
                    Text(
                        "PAYMENTS, LAST FIVE MINUTES",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        formatCount(network.lastCycle?.payment ?: 0),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                    )
                    if (cyclePayments.isNotEmpty()) {
                        Text(
                            if (expanded) "  ▴" else "  ▾",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp,
                        )
                    }
                }
                // Each cycle payment is rewrapped as a PaymentRow, with network.latest first, so
                // it renders through the same PaymentLine as the address screen.
                if (expanded) {
                    cyclePayments.forEach { p ->
                        Divider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), thickness = 1.dp)
                        PaymentLine(PaymentRow(network.latest, p.from, p.to, p.amountUnits, p.feeUnits, null), onAddress)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Divider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), thickness = 1.dp)
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        formatPlata(network.supplyUnits),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                    )
                    Text("Total supply", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                }
                // Shown only when a launch time is known and positive.
                if (state.launchedMs != null && state.launchedMs > 0L) {
                    // Cycles are counted as five minutes each and compared with two years of 365
                    // days: 2*365*24*3600*1000 = 63,072,000,000 ms, which is exactly 210,240
                    // cycles of 300,000 ms, so cycle 210,239 is still in circulation and cycle
                    // 210,240 is not.
                    val inCirculation = network.cycle * 5L * 60L * 1000L < 2L * 365 * 24 * 3600 * 1000L
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (inCirculation) "Everyone alive receives"
                        else "Wealth dissolves after two years",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    // The per-person share appears only while inCirculation is true; after that
                    // only the caption line shows.
                    if (inCirculation) Text(
                        formatPlata(network.partnerShareUnits),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The developers' fund address taps through.
            state.devFund?.let { (devAddress, _) ->
                TextButton(
                    onClick = { onAddress(devAddress) },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        "Developers' fund",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // Shown with the same condition as the Network section but outside its card.
        if (network != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Final blocks only: none can be undone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(18.dp))
        // Receives the possibly null network and launch time and sits outside the network check,
        // so it is composed even before the summary loads.
        SupplyOutlook(state.network, state.launchedMs)
        // The list appears only with no heartbeat and at least one block.
        if (heartbeat == null && state.blocks.isNotEmpty()) {
            SectionTitle("Latest blocks")
            Card {
                // At most the first ten blocks, in the order given; a divider goes before every
                // row except the first.
                state.blocks.take(10).forEachIndexed { i, b ->
                    if (i > 0) Divider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), thickness = 1.dp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onBlock(b.height) }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "#" + formatCount(b.height),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "${formatCount(b.payments.toLong())} payments",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                        )
                    }
                }
                // Recent payments seen by our own partners, in grey.
                val partnerRecent = state.network?.partnerRecent ?: emptyList()
                // The partner section sits inside the blocks card, so it appears only when the
                // blocks list does.
                if (partnerRecent.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "WHAT OUR OWN PARTNERS SAW, LAST SEVEN DAYS",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Capped at ten entries; these rows are not tappable, unlike the addresses
                    // elsewhere.
                    partnerRecent.take(10).forEach { r ->
                        Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(shortAddress(r.from), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                            Text(shortAddress(r.to), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                            // Amount has no sign or colour by direction, unlike PaymentLine.
                            Text("  " + formatPhone(r.amountUnits), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
fun BlockScreen(state: ExplorerState, onAddress: (String) -> Unit, onBack: () -> Unit) {
    Page(showBackdrop = false) {
        // state.block can be null (nothing loaded), or loaded with a null block inside; the two
        // cases are handled differently below.
        val full = state.block
        val b = full?.block
        // The height goes into the title only when both levels are present; otherwise the title is
        // just "Block".
        val title = if (full != null && b != null) "Block " + formatCount(b.height) else "Block"
        TopBar(title, onBack)
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Status(state)
        when {
            // Nothing loaded yet: only the Status line above shows, as loading or error.
            full == null -> Unit
            // Loaded but without a block, which the screen reports as no longer kept by the
            // partners.
            b == null -> Text(
                "The partners no longer keep this block.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
            else -> {
                Card {
                    // The status text is fixed and does not come from the block.
                    Fact("Status", "Final and applied; none can be undone")
                    // The payment count is converted to Long before formatting.
                    Fact("Payments", formatCount(b.payments.toLong()))
                    // The block row's own facts follow the fixed ones.
                    Fact("Epoch", formatCount(b.epoch))
                    Fact("Proposer", formatCount(b.proposer))
                    Fact("Fees", formatPhone(b.feesUnits))
                    // The hash is cut to one line with an ellipsis by Fact.
                    Fact("Hash", b.hash)
                }
                // The payments list comes from the outer loaded object, not the block row, and its
                // heading is left out when the list is empty.
                if (full.payments.isNotEmpty()) {
                    SectionTitle("Payments")
                    Card {
                        full.payments.forEachIndexed { i, p ->
                            if (i > 0) Divider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), thickness = 1.dp)
                            // Sender and amount share the first line, and the recipient sits
                            // underneath; each address is tappable on its own.
                            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                                Row {
                                    Text(
                                        shortAddress(p.from),
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 14.sp,
                                        fontFamily = FontFamily.Monospace,
                                        modifier = Modifier
                                            .weight(1f)
                                            .clickable { onAddress(p.from) },
                                    )
                                    // The amount is always tinted primary, because this list has
                                    // no direction to colour by.
                                    Text(
                                        formatPhone(p.amountUnits),
                                        color = MaterialTheme.colorScheme.primary,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                                Text(
                                    "to " + shortAddress(p.to),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp,
                                    fontFamily = FontFamily.Monospace,
                                    modifier = Modifier
                                        .padding(top = 2.dp)
                                        .clickable { onAddress(p.to) },
                                )
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
fun AddressScreen(state: ExplorerState, onAddress: (String) -> Unit, onBack: () -> Unit) {
    Page(showBackdrop = false) {
        // With no address loaded, only the top bar and Status show.
        val a = state.address
        // A null address counts as not mine, so the title falls back to "Address".
        TopBar(if (a?.mine == true) "My activity" else "Address", onBack)
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Status(state)
        if (a != null) {
            Text(shortAddress(a.address), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
            // Bottom alignment plus the label's 6dp bottom padding lines the small PLATA label up
            // with the foot of the large balance.
            Row(verticalAlignment = Alignment.Bottom) {
                // The balance never wraps; too long a value runs past the row rather than onto a
                // second line.
                Text(formatPhone(a.balanceUnits), color = MaterialTheme.colorScheme.onBackground, fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, softWrap = false, maxLines = 1)
                Spacer(Modifier.width(8.dp))
                Text("PLATA", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
            }
            val s = a.seat
            // The partner card is shown only when the address has a seat.
            if (s != null) {
                SectionTitle("Partner")
                Card {
                    Fact("In service", if (s.active) "Yes" else "No")
                    Fact("Reputation", s.weight.toString())
                    // The start time is rebuilt from the day count, one day being 86,400,000 ms;
                    // for days = 3 the moment passed to agoString is 259,200,000 ms before now.
                    Fact("On the roster since", agoString(System.currentTimeMillis() - s.days * 86_400_000L))
                }
            }
            val asking = a.asking
            // This section has the same "Partner" heading as the seat card, so an address with
            // both a seat and an asking value shows two such sections.
            if (asking != null) {
                SectionTitle("Partner")
                Card {
                    // The asking value is converted to Long before formatting as an amount.
                    Fact("Join fee", formatPhone(asking.toLong()))
                }
            }
            // Only the heading depends on mine; the rows shown are whatever a.payments holds.
            SectionTitle(if (a.mine) "All payments" else "Payments, last 30 days")
            // An empty list shows "None" instead of an empty card.
            if (a.payments.isEmpty()) {
                Text("None", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
            } else {
                Card {
                    a.payments.forEachIndexed { i, r ->
                        if (i > 0) Divider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), thickness = 1.dp)
                        // Each row goes through PaymentLine, so its direction sets the sign and
                        // colour and its addresses lead on to further address screens.
                        PaymentLine(r, onAddress)
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        }
    }
}
