/*
 * Works out what a wallet can spend between phones without internet and draws the Compose screens
 * for it. The spend is a set-aside backed by an equal locked guarantee. Status JSON becomes an
 * OfflineStatus, and offlineCard, nearbyNotReady and OfflineManageScreen each read that object to
 * decide what to show and whether a nearby payment may start. On the manage screen, the set-aside
 * math and the slider helpers work in turn: the held amount limits the most, the slider fraction
 * maps to a snapped amount, and that amount feeds the share text and the breakdown rows. Reason
 * and event strings from the phone-to-phone link are turned into plain sentences for the paying
 * and receiving screens. nearbyRows drops stale phones and flags codes shown twice.
 */
package org.telnotix.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import org.telnotix.UNITS_PER_PHONE

/**
 * Smallest set-aside. The slider starts here, and the manage screen offers no set-aside when the
 * most allowed is below it.
 */
const val OFFLINE_MIN_UNITS = 10_000L
/**
 * maxOfflineSpend keeps this fee out of the free balance, and setAsideRows subtracts it from what
 * stays free to send.
 */
const val OFFLINE_FEE_UNITS = 1_000L
/**
 * 30 days is 2,592,000,000 ms. offlineCard adds this to stoppedAtMs to count down when a stopped
 * set-aside returns.
 */
const val OFFLINE_RELEASE_MS = 30L * 24 * 3600 * 1000
/**
 * 23 days less one hour: 1,987,200,000 − 3,600,000 = 1,983,600,000 ms. The checks use <=, so a
 * record exactly this old still counts as fresh.
 */
const val OFFLINE_RECORD_MS = 23L * 24 * 3600 * 1000 - 3600L * 1000 // a record must be at most this old

/**
 * offlineNoteBad only tests this prefix, so rewording it changes which notes are flagged.
 */
const val NOT_PAID = "Not paid:" // starts every note about an offline payment that was not paid
/**
 * nearbyRows compares with <=, so a phone last seen exactly 8,000 ms ago is still listed.
 */
const val NEARBY_GONE_MS = 8_000L // a phone unseen this long is no longer listed
const val GUARANTEE_LINE = "The guarantee stays yours. It is lost only if this wallet spends the same money twice."

/**
 * Whole amounts get thousands grouping and no decimals. Any remainder falls back to formatPhone.
 * For example, exactly 3 × UNITS_PER_PHONE gives "3".
 */
fun shortUnits(units: Long): String =
    if (units % UNITS_PER_PHONE == 0L) "%,d".format(units / UNITS_PER_PHONE) else formatPhone(units)

/** What this wallet needs to say about paying offline, or null for silence. */
fun offlineSyncNote(delivered: Int, notPaid: Int, setAsideDone: Boolean): String? = when {
    // The branches are tried in order. Any unpaid payment outranks delivered ones, and delivered
    // ones outrank the ready note. All zero with setAsideDone false gives null.
    notPaid == 1 -> "$NOT_PAID 1 offline payment. That money was already spent."
    notPaid > 1 -> "$NOT_PAID $notPaid offline payments. That money was already spent."
    // The singular and plural wordings are separate branches, so both need changing together.
    delivered == 1 -> "1 offline payment recorded. Final."
    delivered > 1 -> "$delivered offline payments recorded. Final."
    setAsideDone -> "Ready to pay without internet"
    else -> null
}

/** True when the note tells of an offline payment that was not paid. */
fun offlineNoteBad(note: String): Boolean = note.startsWith(NOT_PAID)

/**
 * A null string returns null, and text that is not a JSON object returns null through runCatching.
 * Missing keys read as 0 or false through the opt getters.
 */
fun parseOfflineStatus(json: String?): OfflineStatus? = runCatching {
    // The return inside the elvis leaves parseOfflineStatus itself, not just this expression.
    val v = JSONObject(json ?: return null)
    // outgoing sums the amounts of made entries not marked delivered. For example, [{amount 5,000,
    // delivered false}, {amount 2,000, delivered true}] gives 5,000. With no array it is 0.
    val made = v.optJSONArray("made")
    // stoppedAtMs stays null both when the key is absent and when it is JSON null, because isNull
    // is true for both. offlineCard then shows the fixed 30-day words.
    OfflineStatus(
        hasReserve = v.optBoolean("has_reserve"),
        spend = v.optLong("spend"),
        guarantee = v.optLong("guarantee"),
        paid = v.optLong("paid"),
        stopped = v.optBoolean("stopped"),
        recordMs = v.optLong("record_ms"),
        left = v.optLong("left"),
        incoming = v.optLong("incoming"),
        outgoing = made?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
                .filter { !it.optBoolean("delivered") }
                .sumOf { it.optLong("amount") }
        } ?: 0L,
        undelivered = v.optInt("undelivered"),
        wanted = v.optLong("wanted"),
        stopWanted = v.optBoolean("stop_wanted"),
        stoppedAtMs = if (v.isNull("stopped_at_ms")) null else v.optLong("stopped_at_ms"),
        lagMs = v.optLong(""),
        lagAtMs = v.optLong(""),
    )
}.getOrNull()

/**
 * The amount is clamped at 0, so a negative free balance shows as zero. The label depends only on
 * online.
 */
private fun freeRow(online: Boolean, freeUnits: Long): OfflineRow =
    OfflineRow(if (online) "Free to send" else "Needs internet to send", freeUnits.coerceAtLeast(0L), OfflineTone.Free)

/** The offline card for the wallet page, or null when there is nothing to show. */
fun offlineCard(s: OfflineStatus, online: Boolean, freeUnits: Long, nowMs: Long): OfflineCard? {
    // A row exists only when incoming is above 0. listOfNotNull in each card drops the null.
    val receiving = s.incoming.takeIf { it > 0 }?.let {
        OfflineRow("Received offline, recorded once online", it, OfflineTone.Usable)
    }
    // Order matters: stopped wins over hasReserve, which wins over a pending wanted amount. If
    // none applies, the result is null and no card is shown.
    return when {
        s.stopped -> {
            // Returned amount is the set-aside not paid and not still owed to undelivered
            // payments, clamped at 0, plus the whole guarantee. For example, spend 50,000, paid
            // 20,000, outgoing 5,000 and guarantee 50,000 give 25,000 + 50,000 = 75,000.
            val back = (s.spend - s.paid - s.outgoing).coerceAtLeast(0L) + s.guarantee
            // Days until a stopped set-aside comes back, rounded up. When
            // the stop time is unknown, the fixed words are shown instead.
            val until = s.stoppedAtMs?.let {
                ((it + OFFLINE_RELEASE_MS - s.networkNow(nowMs)).coerceAtLeast(0L) + 86_399_999L) / 86_400_000L
            }
            // Adding 86,399,999 before dividing by 86,400,000 rounds up. 1 ms left gives 1 day and
            // 2.5 days gives 3. Only nothing left gives 0, which shows the within-the-hour words.
            val budget = until?.let {
                if (it <= 0L) "Locked, back within the hour"
                else "Locked, back in $it ${if (it == 1L) "day" else "days"}"
            } ?: "Locked, back 30 days after the stop"
            // A stopped card never offers paying nearby, whether online or not.
            OfflineCard(
                label = "OFFLINE STOPPED",
                rows = listOfNotNull(OfflineRow(budget, back, OfflineTone.Locked), freeRow(online, freeUnits), receiving),
                lines = listOf("Nothing can be paid offline now."),
                payNearby = false,
            )
        }
        s.hasReserve -> {
            // This is the same freshness rule as nearbyNotReady. recordMs must be set, and its age
            // on s.networkNow(nowMs) must be at most OFFLINE_RECORD_MS.
            val recorded = s.recordMs > 0 && (s.networkNow(nowMs) - s.recordMs) <= OFFLINE_RECORD_MS
            // The stale-record warning appears only when offline and the record is not fresh.
            // Online, only the guarantee line shows.
            OfflineCard(
                label = if (online) "PAY WITHOUT INTERNET" else "SPEND OFFLINE",
                rows = listOfNotNull(
                    OfflineRow("Usable offline", s.left, OfflineTone.Usable),
                    OfflineRow("Guarantee, locked", s.guarantee, OfflineTone.Locked),
                    freeRow(online, freeUnits),
                    receiving,
                ),
                lines = listOfNotNull(
                    GUARANTEE_LINE,
                    if (!online && !recorded)
                        "Not checked by the network for 23 days. Connect once to pay offline again."
                    else null,
                ),
                // Offline with something left to spend.
                payNearby = !online && s.left > 0,
            )
        }
        // A set-aside has been asked for but no reserve exists yet. Both rows show wanted because
        // the guarantee always equals the spend.
        s.wanted > 0 -> OfflineCard(
            label = "PAY WITHOUT INTERNET",
            rows = listOf(
                OfflineRow("Usable offline, soon", s.wanted, OfflineTone.Usable),
                OfflineRow("Guarantee, to be locked", s.wanted, OfflineTone.Locked),
            ),
            lines = listOf(
                if (online) "Setting aside now, about 3 seconds."
                else "Set aside by itself once back online. Nothing to tap.",
            ),
            payNearby = false,
        )
        else -> null
    }
}

/**
 * With no status, the chain balance is returned unchanged. Otherwise, for example, chain 100,000,
 * incoming 20,000 and outgoing 30,000 give 90,000, clamped at 0.
 */
fun offlineTotal(chainUnits: Long, s: OfflineStatus?): Long =
    s?.let { (chainUnits + it.incoming - it.outgoing).coerceAtLeast(0L) } ?: chainUnits

/** Short amount text: the decimals are shown only when they are not zero. */
fun compactUnits(units: Long): String {
    // Integer division drops the remainder. The next line shows that remainder separately.
    val whole = "%,d".format(units / UNITS_PER_PHONE)
    // The remainder is padded to six digits, then trailing zeros are trimmed. A remainder of 5,000
    // becomes "005000", then "005". A zero remainder trims to empty, so only the whole part shows.
    val frac = (units % UNITS_PER_PHONE).toString().padStart(6, '0').trimEnd('0')
    return if (frac.isEmpty()) whole else "$whole.$frac"
}

/** The most that can be set aside to spend offline. The same amount is
 *  locked as the guarantee, so spend and guarantee together stay within
 *  half the balance, and the network fee stays free to pay. */
fun maxOfflineSpend(freeUnits: Long, heldUnits: Long): Long =
    minOf(
        ((freeUnits + heldUnits) / 2 - heldUnits).coerceAtLeast(0L) / 2,
        ((freeUnits - OFFLINE_FEE_UNITS) / 2).coerceAtLeast(0L),
    )

/** What is locked for paying offline: the unspent set-aside plus the
 *  guarantee, or [lockedUnits] when that is more. */
fun offlineHeld(s: OfflineStatus, lockedUnits: Long): Long =
    maxOf((s.spend - s.paid).coerceAtLeast(0L) + s.guarantee, lockedUnits)

/** [units] as a rounded percent of the whole balance. */
fun offlineShare(units: Long, freeUnits: Long, heldUnits: Long): Long {
    // The whole balance is free plus held, the same base maxOfflineSpend halves.
    val total = freeUnits + heldUnits
    // Adding total/2 rounds half up. 250,000 of 1,000,000 gives (25,000,000 + 500,000) / 1,000,000
    // = 25. A zero total returns 0 instead of dividing.
    return if (total > 0) (units * 100 + total / 2) / total else 0L
}

/**
 * Free money loses twice the chosen amount plus the fee. For example, free 1,000,000 and units
 * 250,000 leave 1,000,000 − 500,000 − 1,000 = 499,000, clamped at 0.
 */
fun setAsideRows(units: Long, freeUnits: Long): List<OfflineRow> = listOf(
    OfflineRow("Usable offline", units, OfflineTone.Usable),
    OfflineRow("Guarantee, locked", units, OfflineTone.Locked),
    OfflineRow("Network fee", OFFLINE_FEE_UNITS, OfflineTone.Locked),
    OfflineRow("Still free to send", (freeUnits - units * 2 - OFFLINE_FEE_UNITS).coerceAtLeast(0L), OfflineTone.Free),
)

/**
 * The step grows tenfold at each tenfold of the maximum. A maximum of 50,000,000 snaps to steps of
 * 100,000.
 */
fun offlineStep(maxUnits: Long): Long = when {
    maxUnits < 10_000_000L -> 10_000L
    maxUnits < 100_000_000L -> 100_000L
    maxUnits < 1_000_000_000L -> 1_000_000L
    else -> 10_000_000L
}

/** The amount at a slider position, snapped to a round step. The end of
 *  the slider is the exact most. */
fun offlineAt(fraction: Float, maxUnits: Long): Long {
    // At or below the minimum there is no range, so the maximum is the only amount.
    if (maxUnits <= OFFLINE_MIN_UNITS) return maxUnits
    // The far end returns the exact maximum, which a rounded step might miss.
    if (fraction >= 0.999f) return maxUnits
    // The amount is linear from the minimum to the maximum, and the fraction is clamped to 0..1
    // first.
    val raw = OFFLINE_MIN_UNITS + ((maxUnits - OFFLINE_MIN_UNITS).toDouble() * fraction.coerceIn(0f, 1f)).toLong()
    val step = offlineStep(maxUnits)
    // Example: max 1,000,000 at fraction 0.5 gives raw 10,000 + 495,000 = 505,000. The step is
    // 10,000, and 50.5 rounds to 51, giving 510,000. The final clamp keeps rounding inside the
    // minimum and maximum.
    return (Math.round(raw.toDouble() / step) * step).coerceIn(OFFLINE_MIN_UNITS, maxUnits)
}

/**
 * This is the inverse of offlineAt: 510,000 of max 1,000,000 gives 500,000 / 990,000 ≈ 0.505. With
 * no range it returns 1, putting the thumb at the end.
 */
fun offlineFraction(units: Long, maxUnits: Long): Float =
    if (maxUnits <= OFFLINE_MIN_UNITS) 1f
    else ((units - OFFLINE_MIN_UNITS).toDouble() / (maxUnits - OFFLINE_MIN_UNITS)).toFloat().coerceIn(0f, 1f)

/**
 * Nothing chosen (0 or less) and a choice above the current maximum both become the maximum. A
 * shrunk balance therefore never keeps a larger stale amount. A small positive choice is raised,
 * so 5,000 becomes 10,000.
 */
fun offlineChosen(chosen: Long, maxUnits: Long): Long =
    if (chosen <= 0L || chosen > maxUnits) maxUnits else chosen.coerceAtLeast(OFFLINE_MIN_UNITS)

/** True when the text is a nearby payment code. */
fun isNearbyCode(text: String): Boolean = text.trim().startsWith("plata-nearby:")

/** Why the next nearby payment cannot be made, or null when it can. */
fun nearbyNotReady(s: OfflineStatus?, nowMs: Long): String? = when {
    // Checks run in order. No status at all, or neither a reserve nor a pending amount, means
    // nothing is set aside.
    s == null || (!s.hasReserve && s.wanted == 0L) ->
        "Nothing set aside to pay without internet. Once online, tap Go offline on your wallet page."
    // A set-aside is pending (wanted > 0) but not yet recorded as a reserve.
    !s.hasReserve ->
        "Your set-aside is recorded once you are online. Nothing can be paid nearby yet."
    // A stop wins over an empty or stale set-aside.
    s.stopped -> cannotPayText("stopped", s.left)
    // A reserve with nothing left is reported before the record age is checked.
    s.left <= 0 ->
        "All you set aside is spent. Once online, tap Go offline to add more."
    // Null means ready to pay. A recordMs of 0 or an age past OFFLINE_RECORD_MS falls through to
    // the old_record text.
    s.recordMs > 0 && (s.networkNow(nowMs) - s.recordMs) <= OFFLINE_RECORD_MS -> null
    else -> cannotPayText("old_record", s.left)
}

/** Why a payee's phone turned a payment away, in words the person
 *  waiting can act on. */
fun refusedText(reason: String?): String = when (reason) {
    "locked", "bad" -> "This payment could not be read. Nothing was received."
    "over" -> "More than the payer set aside. Nothing was received."
    "not_for_you" -> "That payment was for another wallet. Nothing was received."
    "spent_here" -> "Already received on this phone."
    "network" -> "That phone is on another Plata network. Nothing was received."
    "no_record", "old_record" -> "The payer must go online once first. Nothing was received."
    "gone" -> "The payer stopped paying offline. Nothing was received."
    else -> "Not received. Nothing changed."
}

/** Why the paying phone refused before any bytes left, in words the
 *  person holding it can act on. */
fun cannotPayText(reason: String?, left: Long): String = when (reason) {
    "stopped" -> "Paying offline is stopped. Nothing was sent."
    "not_enough" -> "More than you can spend offline (${shortUnits(left)} PLATA). Nothing was sent."
    "old_record" -> "Not checked by the network for 23 days. Connect once, then pay offline again. Nothing was sent."
    "too_many" -> "Too many offline payments: go online once. Nothing was sent."
    "phone" -> "Not the phone whose code you scanned. Nothing was sent."
    "no_amount" -> "Type an amount first."
    "nothing" -> "Nothing set aside to spend offline. Nothing was sent."
    else -> "Not paid. Nothing was sent."
}

/** Why the link to the other phone failed, for the paying phone. */
fun linkText(reason: String): String = when (reason.substringBefore(':')) {
    "old" -> "The other phone needs the newest Plata. Nothing was sent."
    "hello", "service" -> "Connected, but the other phone did not answer. Nothing was sent. Try again."
    "write" -> "The link broke while handing over. Try again: the same payment is sent, never a second one."
    "no_answer" -> "Handed over, the other phone did not answer. It reaches them once your phone is online."
    "connect" -> "Could not connect to the other phone. Nothing was sent. Try again, phones close."
    "refused" -> "Not paid. Nothing was sent."
    "not_found" -> "The other phone was not found. Keep it open on Receive nearby, close by."
    else -> "Not paid. Try again."
}

/** Where the link stopped, or null when the reason tells nothing more. */
fun linkDetail(reason: String): String? {
    // parts is read by position below, always through getOrNull except index 0. Missing pieces
    // fall back to "?" or to nothing.
    val parts = reason.split(*charArrayOf())
    // The code at [i] in words, empty when there is none.
    fun code(i: Int): String {
        // An empty or missing piece gives "", so the sentence simply has no bracket.
        val c = parts.getOrNull(i)?.takeIf { it.isNotEmpty() } ?: return ""
        // Only "0" and "-1" get words. Any other value is shown as a raw code.
        return when (c) {
            "0" -> " (no answer in time)"
            "-1" -> " (Bluetooth did not start it)"
            else -> " (code $c)"
        }
    }
    // The first piece picks the stage. An unknown stage returns null, meaning no extra detail.
    return when (parts[0]) {
        "hello" -> "Stopped at: reading its key, part ${parts.getOrNull(1) ?: "?"}${parts.getOrNull(2) ?: "?"}" +
            "${code(3)}, 3 tries."
        "write" -> "Stopped at: handing over${code(1)}."
        "connect" -> "Stopped at: connection${code(1)}, 3 tries."
        "service" -> if (parts.getOrNull(1) == "missing") {
            "Stopped at: Plata was not among the ${parts.getOrNull(2) ?: "?"} things the other phone showed" +
                (if (parts.getOrNull(3) == "kept") " (an old list, this phone would not read it afresh)" else "") +
                ", 3 tries."
        } else {
            "Stopped at: finding Plata on the other phone${code(1)}, 3 tries."
        }
        else -> null
    }
}

/** Progress words for the paying phone, or null for other events. */
fun linkProgress(event: String): String? {
    val parts = event.split(*charArrayOf())
    // A "retry" with no count reads as try 2. A "looking" count of "1" is the first look right
    // after connecting.
    return when (parts[0]) {
        "found" -> "Connecting"
        "retry" -> "Connecting again, try ${parts.getOrNull(1) ?: "2"}"
        "looking" -> if (parts.getOrNull(1) == "1") "Connected. Finding Plata on it"
        else "Finding Plata on it, look ${parts.getOrNull(1)}"
        "piece" -> "Reading its key, part ${parts.getOrNull(1) ?: "?"}${parts.getOrNull(2) ?: "?"}"
        else -> null
    }
}

/** The paying phone's steps. Only the step being waited on shows the
 *  elapsed [time]. [resend] means the same signed payment is given again. */
fun nearbyPaySteps(
    code: String,
    found: StepState,
    linked: StepState,
    signed: StepState,
    received: StepState,
    time: String? = null,
    linkLine: String? = null,
    resend: Boolean = false,
    receivedLine: String? = null,
): List<ProgressStep> = listOf(
    ProgressStep("Approved with your screen lock", null, StepState.Done),
    ProgressStep(
        "Phone found nearby",
        if (found == StepState.Done) null else "Looking for the phone with code $code",
        found,
        // A step can wait and fail; only the current one counts time.
        if (found == StepState.Later) null else time.takeIf { linked == StepState.Later },
    ),
    ProgressStep(
        "Connected to it",
        detail = if (linked == StepState.Done) "Locked connection, post-quantum"
        else if (linked != StepState.Later) linkLine else null,
        state = linked,
        time = time.takeIf { linked != StepState.Later && signed == StepState.Later },
    ),
    ProgressStep(
        "Signed and given",
        detail = if (resend) "The same payment again" else null,
        state = signed,
        time = time.takeIf { signed != StepState.Later && received == StepState.Later },
    ),
    ProgressStep(
        title = "Received by the other phone",
        detail = receivedLine,
        state = received,
        time = time?.takeIf { received != StepState.Later },
    ),
)

/**
 * Each row gets a 6 dp gap above it, a small mark coloured by tone, the label taking the spare
 * width, and the amount in monospace at the right.
 */
@Composable
fun OfflineRows(rows: List<OfflineRow>) {
    // The colours come from LocalDesign, read once for all rows.
    val design = LocalDesign.current
    rows.forEach { row ->
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .background(
                        when (row.tone) {
                            OfflineTone.Usable -> design.positive
                            // Locked marks are muted at half alpha, while locked amounts use the
                            // full muted colour.
                            OfflineTone.Locked -> design.textMuted.copy(alpha = 0.5f)
                            OfflineTone.Free -> design.text
                        },
                        markShape(8.dp),
                    ),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) pushes the amount to the right edge, however long the label is.
            Text(row.label, color = design.textMuted, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Text(
                formatPhone(row.units),
                color = when (row.tone) {
                    OfflineTone.Usable -> design.positive
                    OfflineTone.Locked -> design.textMuted
                    OfflineTone.Free -> design.text
                },
                fontSize = 15.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The whole column is one click target. It holds an optional divider, the spaced-out label, the
 * rows, then each explanatory line.
 */
@Composable
fun OfflineCardPart(card: OfflineCard, onClick: () -> Unit, divider: Boolean = true) {
    val design = LocalDesign.current
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        // OfflineManageScreen passes divider = false, because there the card sits on its own
        // plate.
        if (divider) {
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(design.textMuted.copy(alpha = 0.25f)),
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            card.label,
            color = design.textMuted,
            fontSize = 12.sp,
            letterSpacing = 2.sp,
        )
        OfflineRows(card.rows)
        // Each line gets 8 dp above it, so lines never touch the last row.
        card.lines.forEach { line ->
            Spacer(Modifier.height(8.dp))
            Text(line, color = design.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/** The code a receiving phone shows: the first six characters of its tag. */
fun nearbyCode(tagHex: String): String = tagHex.take(6).uppercase()

/** Phones seen lately, sorted by code, each with whether another phone
 *  shows the same code. */
fun nearbyRows(phones: List<NearbyPhone>, nowMs: Long): List<Pair<NearbyPhone, Boolean>> {
    // Phones unseen for more than NEARBY_GONE_MS are dropped before sorting by code.
    val seen = phones.filter { nowMs - it.seenMs <= NEARBY_GONE_MS }.sortedBy { it.code }
    // Only fresh phones are counted, so a stale phone with the same code does not mark a fresh one
    // as shown twice.
    val counts = seen.groupingBy { it.code }.eachCount()
    // For example, two fresh phones both showing "A1B2C3" are both paired with true, and
    // NearbyFindScreen makes them unpickable.
    return seen.map { it to ((counts[it.code] ?: 0) > 1) }
}

/** The hint under the list of phones found. */
fun findLine(s: NearbyFindState): String {
    // Whole seconds, clamped so a start time after now reads 0.
    val secs = (s.nowMs - s.startMs).coerceAtLeast(0L) / 1000
    return when {
        // Any listed phone brings the tap hint. Otherwise the count runs up to 14 s, and from 15 s
        // the help text replaces it.
        nearbyRows(s.phones, s.nowMs).size > 0 -> "Tap the code shown on the other phone."
        secs < 15 -> "Looking for phones nearby... $secs"
        else -> "No phone found yet ($secs s). The other phone opens Receive nearby, Bluetooth on, close by."
    }
}

/**
 * The amount area takes one of three forms. Below it come the steps, the error, the not-ready
 * reason and one button.
 */
@Composable
fun NearbyPayScreen(
    s: NearbyPayState,
    onAmount: (String) -> Unit,
    onPay: () -> Unit,
    onBack: () -> Unit,
) {
    Page {
        val design = LocalDesign.current
        TopBar("Pay nearby", onBack)
        Spacer(Modifier.height(8.dp))
        Text("To the phone with code ${s.code}", color = design.textMuted, fontSize = 15.sp)
        Spacer(Modifier.height(14.dp))
        // The receiver named the amount, so the payer cannot change it here.
        if (s.asked != null) {
            // The receiver named the amount, so it is shown instead of a field.
            Text("", color = design.textMuted, fontSize = 11.sp, letterSpacing = 2.sp)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(formatPhone(s.asked), color = design.text, fontSize = 34.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(8.dp))
                Text("PLATA", color = design.accent, fontSize = 13.sp,
                    letterSpacing = 3.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
            Spacer(Modifier.height(6.dp))
            Text("You can spend ${shortUnits(s.left)} PLATA offline.",
                color = design.textMuted, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
        } else if (s.steps.isNotEmpty() && (s.error == null || s.resendId != null)) {
            // A payment under way, or one that can be sent again, keeps its
            // amount: no field to change it.
        } else {
            // Reached when no steps exist, or when an error came with no resend id, so a new
            // amount may be typed.
            AmountField(s.amount, onAmount)
            Spacer(Modifier.height(6.dp))
            Text("You can spend ${shortUnits(s.left)} PLATA offline.",
                color = design.textMuted, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
        }
        if (s.steps.isNotEmpty()) {
            ProgressSteps(s.steps)
            Spacer(Modifier.height(14.dp))
        }
        // An error and a not-ready reason can both show, with the error first.
        s.error?.let {
            Text(it, color = design.negative, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(12.dp))
        }
        s.notReady?.let {
            Text(it, color = design.negative, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(12.dp))
        }
        // The label prefers "Paying..." over "Try again" over "Pay". The button is disabled while
        // busy or while notReady is set. Once done, it becomes Done and calls onBack.
        if (!s.done) BigButton(
            if (s.busy) "Paying..." else if (s.resendId != null) "Try again" else "Pay",
            enabled = !s.busy && s.notReady == null,
            onClick = onPay,
        ) else BigButton("Done", onClick = onBack)
    }
}

/**
 * The screen has three stages: before starting, after a payment arrived (receivedUnits set), and
 * waiting with the code and, when given, a QR image.
 */
@Composable
fun NearbyReceiveScreen(
    s: NearbyReceiveState,
    qr: ImageBitmap?,
    onBack: () -> Unit,
    onAmount: (String) -> Unit = {},
    onShowCode: () -> Unit = {},
) {
    Page {
        val design = LocalDesign.current
        TopBar("Receive nearby", onBack)
        Spacer(Modifier.height(8.dp))
        // The amount may be left empty so the payer chooses.
        if (!s.started) {
            Text("How much to receive?", color = design.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Leave it empty to let the payer choose.", color = design.textMuted, fontSize = 15.sp)
            Spacer(Modifier.height(16.dp))
            // This matches AmountField, except that blank text is not flagged as an error here.
            OutlinedTextField(
                value = s.amount,
                onValueChange = onAmount,
                placeholder = { Text("0") },
                suffix = { Text("PLATA") },
                supportingText = amountLine(s.amount, "PLATA")
                    ?.let { line -> @Composable { Text(line) } },
                // An empty amount is allowed: the payer chooses.
                isError = s.amount.isNotBlank() && amountProblem(s.amount) != null,
                singleLine = true,
                textStyle = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                ),
                shape = fieldShape(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
            BigButton("Show my code", onClick = onShowCode)
        } else if (s.receivedUnits != null) {
            Text("Received ${formatPhone(s.receivedUnits)} PLATA", color = design.text, fontSize = 24.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Recorded once either phone is online.", color = design.textMuted, fontSize = 15.sp)
        } else {
            // Until the code is known, a row of dots holds its place.
            Text("The payer taps this code", color = design.textMuted, fontSize = 15.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                s.code.ifEmpty { "......" },
                color = design.text,
                fontSize = 46.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 6.sp,
            )
            // Shown only when the receiver asked for a set amount.
            s.asked?.let {
                Spacer(Modifier.height(4.dp))
                Text("Asking ${shortUnits(it)} PLATA", color = design.positive, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(6.dp))
            Text("Keep the phones close. No internet needed.", color = design.textMuted, fontSize = 14.sp)
            Spacer(Modifier.height(16.dp))
            // Without a bitmap, only the typed code is offered.
            if (qr != null) {
                Text("OR LET THEM SCAN", color = design.textMuted, fontSize = 11.sp, letterSpacing = 2.sp)
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Box(Modifier.background(Color.White).padding(10.dp)) {
                        Image(
                            bitmap = qr,
                            contentDescription = "Code for paying this phone",
                            modifier = Modifier.size(150.dp),
                        )
                    }
                }
            }
        }
        // Steps show in every stage after starting, including after receipt.
        if (s.started) {
            Spacer(Modifier.height(18.dp))
            ProgressSteps(s.steps)
        }
        s.error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = design.negative, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

@Composable
fun NearbyFindScreen(
    s: NearbyFindState,
    onPick: (NearbyPhone) -> Unit,
    onScan: () -> Unit,
    onBack: () -> Unit,
) {
    Page {
        val design = LocalDesign.current
        TopBar("Pay nearby", onBack)
        Spacer(Modifier.height(8.dp))
        Text("Pick the same code", color = design.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("The other phone shows it on Receive nearby.", color = design.textMuted, fontSize = 15.sp)
        s.notReady?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = design.negative, fontSize = 14.sp, lineHeight = 20.sp)
        }
        Spacer(Modifier.height(16.dp))
        // The list is rebuilt from s.phones at s.nowMs on each composition. A phone drops out once
        // s.nowMs has moved more than 8,000 ms past its last sighting.
        for ((phone, twice) in nearbyRows(s.phones, s.nowMs)) {
            // A code two phones show cannot be picked.
            Column(
                Modifier
                    .fillMaxWidth()
                    .plate(design)
                    .then(if (twice) Modifier else Modifier.clickable { onPick(phone) })
                    .padding(horizontal = 18.dp, vertical = 14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        phone.code,
                        modifier = Modifier.weight(1f),
                        color = if (twice) design.textMuted else design.text,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 4.sp,
                    )
                    // A phone with no asked amount lets the payer choose.
                    Text(
                        phone.askedUnits?.let { "${shortUnits(it)} PLATA" } ?: "You choose",
                        color = if (phone.askedUnits != null) design.positive else design.textMuted,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (twice) {
                    Spacer(Modifier.height(6.dp))
                    Text("Two phones show this code. Scan its QR code instead.", color = design.negative,
                        fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(4.dp))
        // findLine reruns nearbyRows on the same phones and time, so the hint agrees with the list
        // above it.
        Text(findLine(s), color = design.textMuted, fontSize = 14.sp, lineHeight = 20.sp)
        s.error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = design.negative, fontSize = 14.sp, lineHeight = 20.sp)
        }
        Spacer(Modifier.height(20.dp))
        GlassButton("Scan their QR code instead", onClick = onScan)
    }
}

/**
 * Shows the status card, or a three-point intro when there is no card. Below it come the set-aside
 * chooser, any progress steps and the stop control.
 */
@Composable
fun OfflineManageScreen(
    s: OfflineManageState,
    status: OfflineStatus,
    freeUnits: Long,
    online: Boolean,
    onChoose: (Long) -> Unit,
    onAdd: () -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
    lockedUnits: Long = 0L,
) {
    Page {
        val design = LocalDesign.current
        TopBar("Go offline", onBack)
        // Everything below the top bar scrolls and takes the remaining height.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(8.dp))
            // The card reads the wall clock here rather than a passed-in time.
            val card = offlineCard(status, online, freeUnits, System.currentTimeMillis())
            if (card != null) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .plate(design)
                        .padding(start = 20.dp, top = 6.dp, end = 14.dp, bottom = 18.dp),
                ) {
                    OfflineCardPart(card, onClick = {}, divider = false)
                }
                Spacer(Modifier.height(18.dp))
            } else {
                Text("Pay phones nearby with no internet", color = design.text, fontSize = 22.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 28.sp)
                Spacer(Modifier.height(12.dp))
                var n = 0
                listOf(
                    "Choose how much to spend offline: up to a quarter of your balance.",
                    "The same amount is locked as a guarantee. It stays yours.",
                    "Pay phones nearby with no internet, up to 23 days.",
                ).forEach { line ->
                    n++
                    Row(Modifier.padding(vertical = 4.dp)) {
                        Text(n.toString(), modifier = Modifier.width(24.dp), color = design.accent, fontSize = 15.sp,
                            fontWeight = FontWeight.Bold)
                        Text(line, color = design.text, fontSize = 15.sp, lineHeight = 21.sp)
                    }
                }
                Spacer(Modifier.height(18.dp))
            }
            // The chooser is hidden while stopped, while a stop is requested, and while a
            // set-aside is still pending.
            if (!status.stopped && !status.stopWanted && status.wanted == 0L) {
                // For example, spend 60,000, paid 10,000 and guarantee 60,000 give 110,000 held,
                // unless lockedUnits is larger.
                val held = offlineHeld(status, lockedUnits)
                // For example, free 800,000 and held 200,000 give (1,000,000/2 − 200,000)/2 =
                // 150,000 against (800,000 − 1,000)/2 = 399,500, so the most is 150,000. Spend
                // plus guarantee (300,000) plus held (200,000) then equals half the 1,000,000
                // balance.
                val most = maxOfflineSpend(freeUnits, held)
                // With held > 0 the limit is reached. With nothing held the balance is simply too
                // small.
                if (most < OFFLINE_MIN_UNITS) {
                    Text(
                        if (held > 0L) "Half your balance is set aside already: the most allowed."
                        else "Your balance is too small to set aside.",
                        color = design.negative, fontSize = 14.sp, lineHeight = 20.sp,
                    )
                } else {
                    Text(
                        if (status.hasReserve) "ADD MORE TO SPEND OFFLINE" else "HOW MUCH TO SPEND OFFLINE",
                        color = design.textMuted, fontSize = 11.sp, letterSpacing = 2.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    // A missing or too-large choice shows as the most, and a tiny one as the
                    // minimum.
                    val chosen = offlineChosen(s.chosen, most)
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(compactUnits(chosen), color = design.positive, fontSize = 34.sp,
                            fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        Text("PLATA", color = design.textMuted, fontSize = 13.sp,
                            letterSpacing = 2.sp, modifier = Modifier.padding(bottom = 6.dp))
                    }
                    // One percentage serves both parts because the guarantee always equals the
                    // spend.
                    val share = offlineShare(chosen, freeUnits, held)
                    Text("$share% of your balance to spend, $share% locked as guarantee",
                        color = design.text, fontSize = 14.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(8.dp))
                    // The slider reports a fraction, offlineAt snaps it to a step, and onChoose
                    // receives units. When most equals the minimum the slider is disabled and sits
                    // at the end.
                    PlataSlider(
                        offlineFraction(chosen, most),
                        { onChoose(offlineAt(it, most)) },
                        enabled = most > OFFLINE_MIN_UNITS,
                    )
                    Row(Modifier.fillMaxWidth()) {
                        Text(compactUnits(OFFLINE_MIN_UNITS), color = design.textMuted, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        Text("MOST ${compactUnits(most)}", color = design.textMuted, fontSize = 12.sp,
                            letterSpacing = 1.sp)
                    }
                    Spacer(Modifier.height(14.dp))
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .plate(design)
                            .padding(start = 16.dp, top = 12.dp, end = 14.dp, bottom = 14.dp),
                    ) {
                        Text("FROM YOUR ${shortUnits(freeUnits)} PLATA FREE TO SEND", color = design.textMuted,
                            fontSize = 11.sp, letterSpacing = 2.sp)
                        // The breakdown always uses the snapped chosen amount, so it matches the
                        // button text.
                        OfflineRows(setAsideRows(chosen, freeUnits))
                    }
                    Spacer(Modifier.height(14.dp))
                    // The wording depends on whether a reserve already exists.
                    BigButton(
                        "${if (status.hasReserve) "Add " else "Set aside "}${compactUnits(chosen)} PLATA",
                        onClick = onAdd,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        (if (online) "About 3 seconds. " else "Done by itself once back online. ") +
                            "At most half your balance is set aside.",
                        color = design.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                }
            }
            if (s.steps.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                ProgressSteps(s.steps)
            }
            // Offered only for a live reserve with no stop already requested.
            if (status.hasReserve && !status.stopped && !status.stopWanted) {
                Spacer(Modifier.height(22.dp))
                // Both buttons call onStop. s.confirmStop only decides which wording and button
                // show.
                if (s.confirmStop) {
                    Text("Stop paying offline? Both parts come back, free to send 30 days later.",
                        color = design.text, fontSize = 14.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(10.dp))
                    GlassButton("Yes, take it all back", onClick = onStop)
                } else {
                    GlassButton("Take it all back", onClick = onStop)
                    Spacer(Modifier.height(8.dp))
                    Text("Free to send 30 days later: the people you paid offline have that time to get online.",
                        color = design.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
    }
}

/**
 * Three numbered points, with the button held at the bottom by a weighted spacer.
 */
@Composable
fun OfflineFirstTime(left: Long, onGotIt: () -> Unit, onBack: () -> Unit) {
    Page {
        val design = LocalDesign.current
        TopBar("Pay nearby", onBack)
        Spacer(Modifier.height(8.dp))
        Text("Paying without internet", color = design.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        var n = 0
        listOf(
            "Pick the code the other phone shows. It gets your PLATA at once.",
            "You can pay up to what you set aside: ${shortUnits(left)} PLATA.",
            "Go online within 7 days so the network records it.",
        ).forEach { line ->
            n++
            Row(Modifier.padding(vertical = 6.dp)) {
                Text(n.toString(), modifier = Modifier.width(24.dp), color = design.accent, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold)
                Text(line, color = design.text, fontSize = 16.sp, lineHeight = 22.sp)
            }
        }
        // The weighted spacer takes the leftover height, pushing Got it to the bottom.
        Spacer(Modifier.weight(1f))
        BigButton("Got it", onClick = onGotIt)
        Spacer(Modifier.height(16.dp))
    }
}

/** The receiving phone's line for a link event, or null for other events. */
fun receiveWaitLine(event: String, code: String): String? {
    val parts = event.split(*charArrayOf())
    // The first piece names the event. "service_failed" and any unknown event return null.
    return when (parts[0]) {
        "disconnected" -> {
            // A "0" or missing code adds no bracket.
            val who = parts.getOrNull(1)?.takeIf { it != "0" }?.let { " (code $it)" } ?: ""
            "The payer's phone left before paying$who. Still waiting, code $code"
        }
        "waiting" -> "Bluetooth on. The payer picks code $code"
        "hello" -> "The payer's phone is reading this code, part ${parts.getOrNull(1) ?: "?"}${parts.getOrNull(2) ?: "?"}"
        "connected" -> "The payer's phone is connected"
        "received" -> "Payment arrived, checking it"
        "service_failed" -> null
        else -> null
    }
}

/** The amount field in PLATA: Pay nearby, Send and Receive. */
@Composable
fun AmountField(amount: String, onAmount: (String) -> Unit) {
    // Unlike the receive screen's field, this one flags an error whenever amountProblem returns a
    // value, blank text included.
    OutlinedTextField(
        value = amount,
        onValueChange = onAmount,
        placeholder = { Text("0") },
        suffix = { Text("PLATA") },
        supportingText = amountLine(amount, "PLATA")
            ?.let { line -> @Composable { Text(line) } },
        isError = amountProblem(amount) != null,
        singleLine = true,
        textStyle = MaterialTheme.typography.headlineSmall.copy(
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        ),
        shape = fieldShape(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}
