/*
 * Turns typed USDC amounts, prices and Arc addresses into 6-decimal base units or plain error
 * text, merges a JSON swap tick into SwapState, and builds step trails for top-ups and swaps.
 * SwapScreen draws a SwapState given by its caller together with nowMs. It works out the market
 * order, the offer total, the swap trails and today's summary again on every recomposition, and
 * hands every user action to a callback. parseSwapTick copies the previous state and replaces only
 * what the tick carries. Balance, address, test flag and sendable amount fall back to the held
 * values when the tick leaves them null or absent.
 */
package org.telnotix.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONException
import org.json.JSONObject
import org.telnotix.plainNetworkReason
import java.math.RoundingMode
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * One USDC is 1,000,000 base units, and every USDC amount and price here is a Long count of them:
 * 1.5 USDC is 1_500_000.
 */
const val USDC_UNITS = 1_000_000L

/** A plain problem with the typed Arc address, or null when there is none. */
fun arcAddressProblem(text: String): String? {
    // Blank input gives null, so an empty field shows no error. The checks then run as prefix,
    // characters, length, so only the first problem found is returned.
    val t = text.trim()
    if (t.isEmpty()) return null
    // The prefix test is case-sensitive, so text starting with "0X" is reported here.
    if (!t.startsWith("0x")) return "An Arc address starts with 0x."
    val hex = t.removePrefix("0x")
    // The first character after 0x that is neither a digit nor a letter a to f (either case) is
    // quoted back in the message.
    hex.firstOrNull { c -> !c.isDigit() && c.lowercaseChar() !in 'a'..'f' }
        ?.let { c -> return "\"$c\" is in no Arc address." }
    // The counts include the 0x. For example, 38 hex digits give "Too short: 40 of 42 characters."
    if (hex.length < 40) return "Too short: ${t.length} of 42 characters."
    if (hex.length > 40) return "Too long: ${t.length} of 42 characters."
    return null
}

/** USDC decimal text to base units, 6 decimals. */
fun parseUsdc(text: String): Long? {
    // Text that plainAmount cannot clean up gives null straight away.
    val clean = text.plainAmount() ?: return null
    // The pattern takes 1 to 9 whole digits and at most 6 decimals, so the largest accepted amount
    // is 999,999,999.999999 USDC, about 1e15 units, far inside Long.
    if (!clean.matches(Regex("""^\d{1,9}(\.\d{0,6})?$"""))) return null
    // With at most 6 decimals the product is already whole, so DOWN only drops the scale: "1.5"
    // becomes 1_500_000.
    val units = clean.toBigDecimal().multiply(USDC_UNITS.toBigDecimal())
        .setScale(0, RoundingMode.DOWN).toLong()
    // Zero, such as "0" or "0.000", gives null, so only positive amounts parse.
    return if (units > 0) units else null
}

/** The steps to spendable USDC, once the address is copied. */
fun topUpSteps(
    received: Long?,
    test: Boolean = false
): List<ProgressStep> {
    // The first step is always Done; the other two follow received. With received null the states
    // are Done, Now, Later. With received 2_000_000 all three are Done, and the last reads
    // "Received 2.00 USDC". test only changes the wording of the middle step (faucet instead of
    // sending on Arc).
    val onTheWay = "Usually within 2 minutes."
    return listOf(
        ProgressStep("Your address is copied", null, StepState.Done),
        if (test) ProgressStep(
            "Open faucet.circle.com in your browser",
            "Choose Arc testnet, paste the address, ask for USDC.",
            if (received != null) StepState.Done else StepState.Now
        ) else ProgressStep(
            "Send USDC to it on the Arc network",
            "From a wallet or an exchange. Arc only: other networks are lost.",
            if (received != null) StepState.Done else StepState.Now
        ),
        ProgressStep(
            if (received != null) "Received ${formatUsdc(received)} USDC"
            else "Your USDC goes up here",
            if (received != null) null else onTheWay,
            if (received != null) StepState.Done else StepState.Later
        )
    )
}

/** Read a swap tick into the state we held. */
@Throws(JSONException::class)
fun parseSwapTick(json: String, was: SwapState): SwapState {
    // Malformed JSON, or a missing required field read with get*, throws JSONException to the
    // caller. Fields read with opt* fall back to defaults instead.
    val o = JSONObject(json)
    // A missing "offers" array gives an empty list, which replaces the held offers instead of
    // keeping them.
    val offers = o.optJSONArray("offers")?.let { arr ->
        (0 until arr.length()).map { i -> parseSwapTickOffer(arr.getJSONObject(i)) }
    } ?: emptyList()
    // Rows are sorted newest first by the time of their first step. A row without steps sorts as 0
    // and goes last, so take(5) on screen shows the latest five.
    val swaps = o.optJSONArray("swaps")?.let { arr ->
        (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            // Each step becomes a (stage, at_ms) pair in tick order. swapSteps uses the first pair
            // as the swap's start time.
            val steps = r.optJSONArray("steps")?.let { s ->
                (0 until s.length()).map { j ->
                    val step = s.getJSONObject(j)
                    step.getString("stage") to step.getLong("at_ms")
                }
            } ?: emptyList()
            // buying is true only when side is exactly "buy"; any other or missing side is shown
            // as a sale.
            SwapRow(
                id = r.getString("id"),
                buying = r.optString("side") == "buy",
                plataUnits = r.getLong("plata"),
                usdcUnits = r.getLong("usdc"),
                stage = r.getString("stage"),
                steps = steps,
                problem = r.optString("problem").takeIf {
                    // org.json's optString turns a JSON null into the text "null", so the isNull
                    // test is needed. Only a present, non-empty problem goes through
                    // plainNetworkReason.
                    !r.isNull("problem") && it.isNotEmpty()
                }?.plainNetworkReason(),
                canCancel = r.optBoolean("can_cancel"),
                cancelled = r.optBoolean("cancelled")
            )
        }
    }.orEmpty().sortedByDescending { it.steps.firstOrNull()?.second ?: 0L }
    // copy keeps every field not named here (tab, amount, price, busy and the rest) from was.
    // isNull is also true for an absent key, so a missing usdc, usdc_address or sendable keeps the
    // held value. A missing "arc" clears arcProblem, and test falls back to was.test through
    // optBoolean's default.
    return was.copy(
        // A null "usdc" keeps the balance we held.
        usdcUnits = if (o.isNull("usdc")) was.usdcUnits else o.getLong("usdc"),
        usdcAddress = if (o.isNull("usdc_address")) was.usdcAddress else o.getString("usdc_address"),
        offers = offers, swaps = swaps,
        myOffers = o.optJSONArray("my_offers")?.let { arr ->
            (0 until arr.length()).map { i ->
                parseSwapTickOffer(arr.getJSONObject(i))
            }
        } ?: emptyList(),
        arcProblem = if (o.isNull("arc")) null
        else o.optString("arc").plainNetworkReason(),
        test = o.optBoolean("test", was.test),
        sendableUnits = if (o.isNull("sendable")) was.sendableUnits
        else o.optLong("sendable")
    )
}

/**
 * id, sells, plata and usdc are required and throw when missing. min_plata, expires_ms and done
 * default to 0, and mine and keep default to false. The same reader serves both "offers" and
 * "my_offers".
 */
@Throws(JSONException::class)
private fun parseSwapTickOffer(o: JSONObject) = SwapOffer(
    id = o.getString("id"),
    sells = o.getBoolean("sells"),
    plataUnits = o.getLong("plata"),
    usdcUnits = o.getLong("usdc"),
    minPlataUnits = o.optLong("min_plata"),
    expiresMs = o.optLong("expires_ms"),
    mine = o.optBoolean("mine"),
    keep = o.optBoolean("keep"),
    doneUnits = o.optLong("done")
)

/** USDC base units (6 decimals) to a comma separated sum with 2 decimals. */
fun formatUsdc(units: Long): String {
    // Locale.US fixes comma grouping and a dot decimal whatever the device locale. The Double is
    // rounded half up to 2 places: 1_234_567_890 units gives "1,234.57".
    val d = units / 1_000_000.0
    return "%,.2f".format(Locale.US, d)
}

/** A USDC amount in full, never rounded. */
fun formatUsdcExact(units: Long): String =
    units.toBigDecimal().movePointLeft(6).toPlainString()

/** USDC per 1 PLATA. */
fun formatPrice(p: Double): String = "%.4f".format(Locale.US, p)

/**
 * Works like parseUsdc but allows only 1 to 6 whole digits, so a price tops out at 999,999.999999
 * USDC. Empty or malformed text gives null, and "0.25" gives 250_000.
 */
fun parsePrice(text: String): Long? {
    val clean = text.plainAmount() ?: return null
    if (clean.isEmpty() || !clean.matches(Regex("""^\d{1,6}(\.\d{0,6})?$"""))) return null
    val units = clean.toBigDecimal().multiply(USDC_UNITS.toBigDecimal())
        .setScale(0, RoundingMode.DOWN).toLong()
    // A zero price gives null, which keeps the offer total null and the post button disabled.
    return if (units > 0) units else null
}

/** USDC units for a PLATA amount at a price, cut to whole units. */
fun usdcFor(plataUnits: Long, pricePerPlata: Long): Long =
    plataUnits.toBigDecimal().multiply(pricePerPlata.toBigDecimal())
        .divide(USDC_UNITS.toBigDecimal()).toLong()

/** The current market, oriented at "me". The user buys: take sellers
 *  (cheapest first). The user sells: take buyers (highest first). */
fun offersFor(tab: SwapTab, all: List<SwapOffer>): List<SwapOffer> = when (tab) {
    // Buying shows other people's sell offers, cheapest first. Offers marked mine are left out
    // here and appear only under YOUR OFFERS.
    SwapTab.Buy -> all.filter { it.sells && !it.mine }.sortedBy { it.price }
    // Selling shows other people's buy offers, highest price first, again without offers marked
    // mine.
    SwapTab.Sell -> all.filter { !it.sells && !it.mine }.sortedByDescending { it.price }
}

/** The progress trail of one swap, with the time each done step took. */
fun swapSteps(r: SwapRow, nowMs: Long): List<ProgressStep> {
    // Maps each stage to the time it began. If a stage repeats, toMap keeps its last time.
    val at = r.steps.toMap()
    // Every elapsed time is counted from the first recorded step, or from nowMs when the row has
    // none.
    val t0 = r.steps.firstOrNull()?.second ?: nowMs

    // The stages, in escrow order, named from my side.
    val stages = if (r.buying) listOf(
        "WaitingForPlata" to "Seller locks the PLATA",
        "LockingUsdc" to "You lock the USDC",
        "WaitingForSecret" to "Seller takes the USDC",
        "ClaimingPlata" to "You receive the PLATA",
        "Done" to "Done"
    ) else listOf(
        "LockingPlata" to "You lock the PLATA",
        "WaitingForUsdc" to "Buyer locks the USDC",
        "ClaimingUsdc" to "You receive the USDC",
        "Done" to "Done"
    )

    // Branches are tried in order. A take-back, whether finished or under way, shows a failed step
    // and a refund step. A plain Cancelled shows one failed step. Every other stage is placed on
    // the escrow list, which has five stages when buying and four when selling.
    return when {
        // Money comes back at the deadline.
        r.stage == "TakenBack" || r.stage == "TakingBack" -> listOf(
            ProgressStep(
                if (r.cancelled) "Cancelled by you" else "The other side did not finish",
                null, StepState.Failed
            ),
            ProgressStep(
                if (r.buying) "Your USDC comes back" else "Your PLATA comes back",
                "At the deadline. Nothing else was paid.",
                if (r.stage == "TakenBack") StepState.Done else StepState.Now,
                at["TakenBack"]?.let { elapsed(it - t0) }
            )
        )

        // Closed before any money moved.
        r.stage == "Cancelled" -> listOf(
            ProgressStep(
                if (r.cancelled) "Cancelled by you" else "Not accepted",
                "Nothing was paid.",
                StepState.Failed,
                at["Cancelled"]?.let { elapsed(it - t0) }
            )
        )
        else -> {
            // A stage not on the list maps to the last index, "Done". For example, selling at
            // "WaitingForUsdc" gives idx 1: the first step is Done, the second Now, the rest
            // Later.
            val idx = stages.indexOfFirst { it.first == r.stage }
                .let { if (it < 0) stages.lastIndex else it }
            stages.mapIndexed { i, (stage, label) ->
                val state = when {
                    // When the stage is "Done", every step is Done, including the last one, which
                    // would otherwise be Now.
                    r.stage == "Done" -> StepState.Done
                    i < idx -> StepState.Done
                    i == idx -> StepState.Now
                    else -> StepState.Later
                }
                // A Done step shows the time at which the following stage began; the last stage
                // looks up "Done" itself. With LockingPlata at 1_000 and WaitingForUsdc at 31_000,
                // the first step shows elapsed(30_000), which is "30 s", counted from the start.
                val nextAt = at[stages.getOrNull(i + 1)?.first ?: "Done"]
                ProgressStep(
                    label,
                    // The problem, on the step where work is now.
                    if (i == idx && r.stage != "Done") r.problem else null,
                    state,
                    // Time from the start until the next stage began.
                    if (state == StepState.Done) nextAt?.let { elapsed(it - t0) } else null
                )
            }
        }
    }
}

/**
 * The page is drawn top to bottom: offline note, balance card with its top-up trail, the send
 * panel, buy and sell tiles, the latest swaps, the market, your own offers, today's summary and
 * the offer form. Each change goes out through a callback. nowMs feeds both the step durations and
 * the today window, so these only move when the caller passes a newer time.
 */
@Composable
fun SwapScreen(
    state: SwapState,
    nowMs: Long,
    onTab: (SwapTab) -> Unit,
    onTake: (SwapOffer) -> Unit,
    onAmount: (String) -> Unit,
    onPrice: (String) -> Unit,
    onPost: () -> Unit,
    onWithdraw: (SwapOffer) -> Unit,
    onCancel: (SwapRow) -> Unit,
    onCopyAddress: () -> Unit,
    onBack: () -> Unit,
    onTopUp: () -> Unit = {},
    onSendOpen: () -> Unit = {},
    onSendTo: (String) -> Unit = {},
    onSendAmount: (String) -> Unit = {},
    onSendAll: () -> Unit = {},
    onPasteTo: () -> Unit = {},
    onSend: () -> Unit = {},
    onKeepOpen: (Boolean) -> Unit = {}
) {
    Page {
        TopBar("USDC on Arc", onBack)
        // The page is longer than a screen, so it scrolls under the bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        // Only a note is shown when offline; the rest of the page still draws from the held state.
        if (state.offline) {
            Text(
                "Needs the network. It comes back by itself once online.",
                color = LocalDesign.current.textMuted,
                fontSize = 14.sp
            )
            Spacer(Modifier.height(10.dp))
        }

        Column(
            Modifier.fillMaxWidth().plate(LocalDesign.current, true, 24.dp)
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 18.dp),
            Arrangement.Top, Alignment.Start
        ) { // Balance with its address and on ramps
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "YOUR USDC ON ARC", color = LocalDesign.current.textMuted, fontSize = 11.sp,
                    fontWeight = FontWeight.Medium, letterSpacing = 2.6.sp,
                    modifier = Modifier.weight(1f)
                )
                // The TEST MONEY label, the network name and the top-up label all follow
                // state.test.
                if (state.test) Text(
                    "TEST MONEY", color = LocalDesign.current.negative,
                    fontSize = 10.sp, letterSpacing = 2.sp
                )
            }
            Spacer(Modifier.height(10.dp))
            // Shows "..." while no balance is known. parseSwapTick keeps the old balance when a
            // tick carries a null usdc, so this appears only before any balance arrives. The font
            // size comes from balanceSize of formatPhone of the units, or 48.sp when there is
            // none.
            Text(
                state.usdcUnits?.balanceText(LocalDesign.current.textMuted) ?: AnnotatedString("..."),
                color = LocalDesign.current.text,
                fontSize = state.usdcUnits?.let { formatPhone(it).balanceSize() } ?: 48.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = (-1).sp, maxLines = 1
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "USDC", color = LocalDesign.current.text, fontSize = 11.sp,
                    fontWeight = FontWeight.Medium, letterSpacing = 3.sp,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    if (state.test) "ARC TESTNET" else "ARC NETWORK",
                    color = LocalDesign.current.textMuted, fontSize = 11.sp, letterSpacing = 2.sp,
                    modifier = Modifier.padding(end = 6.dp)
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    shortArc(state.usdcAddress),
                    color = LocalDesign.current.textMuted,
                    fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f)
                )
                // Test money comes from the faucet; main money only by sending.
                TextButton(onClick = onTopUp) {
                    // Only the label changes with test; both labels call the same onTopUp.
                    Text(if (state.test) "Get test USDC" else "Add USDC")
                }
            }
            // The top-up trail is shown only when the caller has filled state.topUpSteps, for
            // example from topUpSteps.
            if (state.topUpSteps.isNotEmpty()) {
                StepTrail(state.topUpSteps)
            }
        }
        // Send USDC onward, to another Arc address.
        Spacer(Modifier.height(16.dp))
        // The Send button is disabled while a send runs. The panel below stays visible while
        // sendSteps remain, even after sendOpen turns false, so the outcome stays on screen.
        LiquidButton("Send", enabled = !state.sendBusy, onClick = onSendOpen)
        if (state.sendOpen || state.sendSteps.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            UsdcSendPanel(state, onSendTo, onSendAmount, onSendAll, onPasteTo, onSend)
        }

        // Buy and sell as two equal actions.
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The selected tile is the one matching state.tab. Tapping a tile reports the tab
            // through onTab, and both the market list and the offer form read that tab.
            ActionTile(
                "Buy PLATA", "Pay with USDC",
                Modifier.weight(1f),
                LocalDesign.current.positive, Glyph.Swap, { onTab(SwapTab.Buy) },
                state.tab == SwapTab.Buy
            )
            ActionTile(
                "Sell PLATA", "Get USDC",
                Modifier.weight(1f),
                LocalDesign.current.negative, Glyph.Swap, { onTab(SwapTab.Sell) },
                state.tab == SwapTab.Sell
            )
        }


        // My latest five swaps.
        if (state.swaps.isNotEmpty()) {
            SectionLabel("YOUR SWAPS")
            // Swaps come newest first from parseSwapTick, so these are the five with the latest
            // first step.
            state.swaps.take(5).forEach { row ->
                Column(
                    Modifier.fillMaxWidth().plate(LocalDesign.current).padding(14.dp),
                    Arrangement.Top, Alignment.Start
                ) {
                    Text(
                        "${if (row.buying) "Buy " else "Sell "}" +
                        "${formatPhoneShort(row.plataUnits)} " +
                        "PLATA for ${formatUsdc(row.usdcUnits)} USDC",
                        color = LocalDesign.current.text, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(6.dp))
                    StepTrail(swapSteps(row, nowMs))
                    // The note on a cancel request for this swap.
                    val note = state.cancelNote?.takeIf { it.first == row.id }
                    if (note != null) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            note.second, color = LocalDesign.current.textMuted, fontSize = 13.sp
                        )
                    }
                    // While any cancel is running (cancelling non-null), every Cancel button is
                    // disabled and reads "Cancelling...".
                    if (row.canCancel) {
                        TextButton(
                            onClick = { onCancel(row) }, enabled = state.cancelling == null
                        ) { Text(if (state.cancelling != null) "Cancelling..." else "Cancel") }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }

        // The market, from my side.
        val market = offersFor(state.tab, state.offers)
        SectionLabel(if (state.tab == SwapTab.Buy) "PEOPLE SELLING PLATA"
            else "PEOPLE BUYING PLATA")
        if (market.isEmpty()) {
            Text(
                "No offers right now. Make yours below.",
                color = LocalDesign.current.textMuted, fontSize = 14.sp
            )
        }
        // At most eight offers are drawn, the best priced first in the order offersFor gives.
        market.take(8).forEach { o ->
            Row(
                Modifier.fillMaxWidth().glass(LocalDesign.current, LocalDesign.current.shape(6.dp))
                    .padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                    Text(
                        "${formatPhoneShort(o.plataUnits)} PLATA",
                        color = LocalDesign.current.text, fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        "${formatPrice(o.price)} USDC each · " +
                            "${formatUsdc(o.usdcUnits)} USDC",
                        color = LocalDesign.current.textMuted, fontSize = 13.sp
                    )
                }
                // Taking is disabled while state.busy, which also blocks withdrawing and posting.
                TextButton(onClick = { onTake(o) }, enabled = !state.busy) {
                    Text(if (state.tab == SwapTab.Buy) "Buy" else "Sell")
                }
            }
            Spacer(Modifier.height(6.dp))
        }

        // My own offers, which I can withdraw.
        if (state.myOffers.isNotEmpty()) {
            SectionLabel("YOUR OFFERS")
            // Own offers are sorted by expiresMs, soonest first. An offer without expires_ms was
            // read as 0 and comes first.
            state.myOffers.sortedBy { it.expiresMs }.forEach { o ->
                Row(
                    Modifier.fillMaxWidth().glass(LocalDesign.current, LocalDesign.current.shape(6.dp))
                        .padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                        Text(
                            "${if (o.sells) "Sell " else "Buy "}" +
                                "${formatPhoneShort(o.plataUnits)} PLATA " +
                                "at ${formatPrice(o.price)}",
                            color = if (o.sells) LocalDesign.current.negative
                                else LocalDesign.current.positive,
                            fontSize = 15.sp
                        )
                        // "Kept open" reflects the keep flag. The filled amount is added only once
                        // doneUnits is above zero.
                        Text(
                            (if (o.keep) "Kept open" else "Until filled") +
                                if (o.doneUnits > 0) " · " +
                                    "${formatPhoneShort(o.doneUnits)} PLATA swapped" else "",
                            color = LocalDesign.current.textMuted, fontSize = 13.sp
                        )
                    }
                    TextButton(onClick = { onWithdraw(o) }, enabled = !state.busy) {
                        Text("Withdraw")
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
        }

        // What moved today, aggregated on this device.
        todayLine(state.swaps, nowMs)?.let {
            Text(it, color = LocalDesign.current.textMuted, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
        }

        // Make yours.
        SectionLabel(if (state.tab == SwapTab.Buy) "OFFER TO BUY" else "OFFER TO SELL")
        // The total is known only when both fields parse. A failed amount or price leaves total
        // null, and the form then shows the 1 USDC hint.
        val plataIn = state.amount.parsePhone()
        val price = parsePrice(state.price)
        // usdcFor multiplies PLATA units by the price and divides by 1,000,000. Division by a
        // power of ten always ends, so the divide without a rounding mode cannot throw, and toLong
        // cuts off the fraction. For example, 2_000_000 at 250_000 gives 500_000, which is 0.5
        // USDC and too small to post.
        val total = if (plataIn != null && price != null) usdcFor(plataIn, price) else null
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedTextField(
                value = state.amount, onValueChange = onAmount, modifier = Modifier.weight(1f),
                label = { Text("Amount") },
                supportingText = state.amount.amountLine("PLATA")?.let { line -> @Composable { Text(line) } },
                isError = state.amount.amountProblem() != null,
                shape = fieldShape(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
            OutlinedTextField(
                value = state.price, onValueChange = onPrice, modifier = Modifier.weight(1f),
                label = { Text("Price") },
                supportingText = state.price.amountLine("USDC")?.let { line -> @Composable { Text(line) } },
                isError = state.price.amountProblem() != null,
                shape = fieldShape(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
        // What the offer costs or pays the other side, before anything
        // locks. Offers under 1 USDC in all cannot be posted.
        Spacer(Modifier.height(6.dp))
        Text(
            when {
                // The first two branches match the red color test below; only the third shows the
                // total.
                total == null -> "Each swap is worth at least 1 USDC."
                total < USDC_UNITS -> "Too small: at least 1 USDC in all."
                else -> "Total ${formatUsdc(total)} USDC"
            },
            color = if (total != null && total < USDC_UNITS)
                LocalDesign.current.negative else LocalDesign.current.textMuted,
            fontSize = 13.sp
        )
        // Resting offers keep answering until filled.
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text("Keep open", color = LocalDesign.current.text, fontSize = 15.sp)
                Text(
                    "Answers by itself until filled or cancelled.",
                    color = LocalDesign.current.textMuted, fontSize = 12.sp
                )
            }
            // The switch state lives in state.keepOpen; a toggle is reported through onKeepOpen.
            PlataSwitch(state.keepOpen, onKeepOpen)
        }
        Spacer(Modifier.height(10.dp))
        // Why the USDC side can't be reached yet.
        state.arcProblem?.let {
            // Shown only while the last tick carried an "arc" problem; a tick without one clears
            // it.
            Text(
                "USDC side not reachable yet: $it", color = LocalDesign.current.textMuted, fontSize = 13.sp
            )
            Spacer(Modifier.height(8.dp))
        }
        state.error?.let {
            Text(it, color = LocalDesign.current.negative, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
        }
        if (state.steps.isNotEmpty()) {
            StepTrail(state.steps)
            Spacer(Modifier.height(8.dp))
        }
        // Enabled only when not busy and total is at least USDC_UNITS (1 USDC), the same limit the
        // total line reports above.
        LiquidButton(
            if (state.busy) "Posting..."
            else if (state.tab == SwapTab.Buy) "Post offer to buy"
            else "Post offer to sell",
            enabled = !state.busy && total != null && total >= USDC_UNITS,
            onClick = onPost
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Both or nothing: if the other side stops, your money comes back by itself.",
            color = LocalDesign.current.textMuted, fontSize = 12.sp
        )

        Spacer(Modifier.height(24.dp))
        }
    }
}

/** Send USDC onward to another Arc address. */
@Composable
private fun UsdcSendPanel(
    state: SwapState,
    onSendTo: (String) -> Unit,
    onSendAmount: (String) -> Unit,
    onAll: () -> Unit,
    onPaste: () -> Unit,
    onSend: () -> Unit
) {
    Column(
        Modifier.fillMaxWidth().plate(LocalDesign.current).padding(16.dp),
        Arrangement.Top, Alignment.Start
    ) {
        Text(
            "SEND USDC ON ARC",
            color = LocalDesign.current.textMuted, fontSize = 12.sp, letterSpacing = 2.sp
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = state.sendTo, onValueChange = onSendTo, modifier = Modifier.fillMaxWidth(),
            label = { Text("To Arc address") },
            trailingIcon = { TextButton(onClick = onPaste) { Text("Paste") } },
            singleLine = true,
            shape = fieldShape()
        )
        // The problem updates as the user types. A blank field shows none, since arcAddressProblem
        // returns null for blank text.
        arcAddressProblem(state.sendTo)?.let { problem ->
            Text(problem, color = LocalDesign.current.negative, fontSize = 13.sp)
        }
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = state.sendAmount, onValueChange = onSendAmount, modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount") },
            trailingIcon = { TextButton(onClick = onAll) { Text("All") } },
            supportingText = state.sendAmount.amountLine("USDC")?.let { line -> @Composable { Text(line) } },
            isError = state.sendAmount.amountProblem() != null,
            shape = fieldShape(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
        // maxSend comes from the tick's "sendable". While it is null, no upper limit is checked,
        // either in the hint or on the button.
        val sendAmount = parseUsdc(state.sendAmount)
        val maxSend = state.sendableUnits
        Text(
            when {
                // Invalid text is reported before an over-limit amount. The color test repeats
                // these two conditions so the red matches the message.
                state.sendAmount.isNotBlank() && sendAmount == null -> "Type an amount, like 1.50."
                sendAmount != null && maxSend != null && sendAmount > maxSend ->
                    "Too much: you can send ${formatUsdc(maxSend)} after fees."
                else -> "Arc's fee about 0.002 USDC. Arc network only."
            },
            color = if (
                (state.sendAmount.isNotBlank() && sendAmount == null) ||
                (sendAmount != null && maxSend != null && sendAmount > maxSend)
            ) LocalDesign.current.negative else LocalDesign.current.textMuted,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(10.dp))
        // arcAddressProblem passes blank text, so isNotBlank is what keeps an empty address from
        // enabling the button. When maxSend is null, any amount that parses is allowed.
        LiquidButton(
            if (state.sendBusy) "Sending..." else "Send USDC",
            enabled = !state.sendBusy && sendAmount != null && state.sendTo.isNotBlank() &&
                arcAddressProblem(state.sendTo) == null &&
                (maxSend == null || sendAmount <= maxSend),
            onClick = onSend
        )
        // The send trail stays below the button for as long as the caller keeps sendSteps
        // non-empty.
        if (state.sendSteps.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            StepTrail(state.sendSteps)
        }
    }
}

/** "Today: sold ... for ..." from the swaps done today on this phone. */
fun todayLine(swaps: List<SwapRow>, nowMs: Long): String? {
    // The day starts at local midnight in the device's zone, taken from the clock and not from
    // nowMs. The window ends one minute after nowMs, so a completion stamped slightly ahead still
    // counts.
    val startOfDay = LocalDate.now()
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // A swap's completion time is the time of its last step. A Done row without steps reads as 0
    // and falls before the start of the day.
    val done = swaps.filter {
        it.stage == "Done" && (it.steps.lastOrNull()?.second ?: 0L) >= startOfDay &&
            (it.steps.lastOrNull()?.second ?: 0L) <= nowMs + 60_000
    }
    if (done.isEmpty()) return null
    // Returns null for an empty list, so listOfNotNull drops a side with no swaps.
    fun part(list: List<SwapRow>, verb: String): String? {
        if (list.isEmpty()) return null
        val p = list.sumOf { it.plataUnits }
        val u = list.sumOf { it.usdcUnits }
        val d = USDC_UNITS.toDouble()
        // The rate from what moved.
        val rate = (u / d) / (p / d)
        return "$verb ${formatPhoneShort(p)} " +
            "PLATA for ${formatUsdc(u)} USDC " +
            "(${formatPrice(rate)} each)"
    }
    // Sales come before purchases, joined with " · "; with only one side there is no separator.
    return "Today: " + listOfNotNull(
        part(done.filter { !it.buying }, "sold"),
        part(done.filter { it.buying }, "bought")
    ).joinToString(" · ")
}

/** A duration in ms: seconds under a minute, else minutes. */
fun elapsed(ms: Long): String = when {
    // Integer division truncates: 59_999 ms is "59 s" and 119_999 ms is "1 min".
    ms < 60_000 -> "${ms / 1000} s"
    else -> "${ms / 60_000} min"
}

/**
 * Strings longer than 14 characters keep their first 6 and last 4 characters around "...", so a
 * 42-character address shows as 13 characters.
 */
fun shortArc(a: String): String =
    if (a.length > 14) "${a.take(6)}...${a.takeLast(4)}" else a
