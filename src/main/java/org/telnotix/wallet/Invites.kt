/*
 * Turns the network's invitation answers into typed records, builds the text, state words and view
 * models the invitation screens show, and draws those screens with Jetpack Compose. The parse
 * functions turn unreadable JSON into null or an empty list, so callers treat a broken answer as
 * "nothing known yet". Builders such as inviteCard, inviteRows, giftView, inviteNews,
 * inviteWaitLine and inviteSteps are plain functions of a parsed status, this phone's codes and a
 * time in milliseconds. The composables only render what those builders return and pass taps out
 * through callbacks. askInviteStatus is the only network step: it tries each founder relay in turn
 * and remembers the one that answered.
 */
package org.telnotix.wallet

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.text.chunked
import org.json.JSONArray
import org.json.JSONObject
import org.telnotix.PlataInvites
import org.telnotix.lastNetworkError

/**
 * Every PLATA amount on these screens goes through this one formatter, so changing it changes all
 * of them at once.
 */
fun plata(units: Long): String = formatPhoneExact(units)
/**
 * Without a status, the default InviteTerms() is used, so cards still show rates and a day count
 * before the first answer arrives.
 */
fun inviteTerms(status: InviteStatus?) =
    if (status != null) InviteTerms(status.aDayGuest, status.aDayHost, status.days) else InviteTerms()

/**
 * One day in milliseconds, used to round remaining time up to whole days and to measure the 30-day
 * hold in invitesBackLine.
 */
private const val DAY = 86_400_000L
/**
 * Seven days in milliseconds, after which inviteRows drops expired, cancelled and refused rows.
 */
private const val KEEP_ENDED_MS = 604_800_000L
/**
 * Shown after the red "Day N: no gift." part of the missed-gift line in GiftCard.
 */
const val GIFT_MISSED_WHY = "Your phone did not earn that day."
const val INVITE_LOOK_MS = 1_800_000L
/**
 * Three minutes: inviteWaitLine calls a kept invitation lost once this long has passed and a fresh
 * answer still has no guest record.
 */
const val INVITE_LOST_AFTER_MS = 180_000L
/**
 * Fifteen seconds: inviteNoAnswerLine keeps its neutral line this long before it gives a reason.
 */
const val INVITE_WAIT_SAID_MS = 15_000L
/**
 * Shown by inviteCard when the host block is "not_partner".
 */
const val INVITE_NOT_SEEN = "The founder's phone does not see this partner yet. Checking again."
/**
 * Fallback line in inviteNoAnswerLine when the wait carries no reason.
 */
const val INVITE_NO_ANSWER = "The founder's phone did not answer. It may be off or not updated yet. Trying again."

/**
 * Both checks are needed because optLong gives 0 for a missing key or a JSON null, and callers
 * must tell "unknown" apart from zero, for example a seat that is not known.
 */
private fun JSONObject.longOrNull(key: String) =
    if (has(key) && !isNull(key)) optLong(key) else null
/**
 * Keeps an unknown flag apart from false: giftView reads a null gift as "being checked" and false
 * as "no gift", and inviteRows shows the budget line only for false.
 */
private fun JSONObject.boolOrNull(key: String) =
    if (has(key) && !isNull(key)) optBoolean(key) else null

/** Parse a found invitation. Null when it can't be read. */
fun parseInviteFound(json: String): InviteFound? = runCatching {
    // A missing "code" or "shown" makes getString throw, and runCatching turns that into null;
    // name and note become empty strings and seat stays null when absent.
    val o = JSONObject(json)
    InviteFound(
        code = o.getString("code"),
        shown = o.getString("shown"),
        seat = o.longOrNull("seat"),
        name = o.optString("name"),
        note = o.optString("note"),
    )
}.getOrNull()

/**
 * Writes the same keys parseInviteFound reads, and a missing seat is written as JSON null so that
 * parsing the result gives back null, not 0.
 */
fun inviteFoundJson(f: InviteFound): String = JSONObject()
    .put("code", f.code).put("shown", f.shown)
    .put("seat", f.seat ?: JSONObject.NULL).put("name", f.name).put("note", f.note)
    .toString()

/** Parse the list of own codes. Anything it can't read gives an empty list. */
fun parseMyCodes(json: String): List<MyCode> = runCatching {
    // The whole list fails, not just one element: a non-array or any entry without "code" throws
    // inside the map and gives an empty list. Other fields default to empty strings, 0 or false.
    val a = JSONArray(json)
    (0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        MyCode(
            code = o.getString("code"),
            shown = o.optString("shown"),
            mark = o.optString("mark"),
            madeMs = o.optLong("made_ms"),
            validUntilMs = o.optLong("valid_until_ms"),
            cancelled = o.optBoolean("cancelled"),
            registered = o.optBoolean("registered"),
            link = o.optString("link"),
            message = o.optString("message"),
        )
    }
}.getOrElse { emptyList() }

/** The made code and its sent count, or null when it can't be read. */
fun parseMade(json: String): Pair<String, Int>? = runCatching {
    val o = JSONObject(json)
    // A missing "sent" count reads as 2.
    o.getString("code") to o.optInt("sent", 2)
}.getOrNull()

/**
 * The top-level a_day_guest, a_day_host and days, the host object, and mark and state on each host
 * entry are required; if any is missing, the whole status is null. guest is optional and stays
 * null when absent.
 */
fun parseInviteStatus(json: String): InviteStatus? = runCatching {
    val o = JSONObject(json)
    // Because this is required, every parsed status has a host, which lets inviteAskEvery and
    // inviteNews read status.host without a null check.
    val h = o.getJSONObject("host")
    // A host without a list is read as having no invitations.
    val list = h.optJSONArray("list") ?: JSONArray()
    InviteStatus(
        atMs = o.optLong("at_ms"),
        aDayGuest = o.getLong("a_day_guest"),
        aDayHost = o.getLong("a_day_host"),
        days = o.getInt("days"),
        host = HostStatus(
            seat = h.longOrNull("seat"),
            partnerDays = h.longOrNull("partner_days"),
            block = h.optString("block"),
            minDays = h.optLong("min_days"),
            left = h.optInt("left"),
            nextMs = h.optLong("next_ms"),
            list = (0 until list.length()).map { i ->
                val r = list.getJSONObject(i)
                // own_today defaults to true and shared falls back to earned, so an answer without
                // these fields makes inviteRows show neither the "your share waits" line nor the
                // paid-days line.
                HostInvite(
                    mark = r.getString("mark"),
                    state = r.getString("state"),
                    madeMs = r.optLong("made_ms"),
                    validUntilMs = r.optLong("valid_until_ms"),
                    guestSeat = r.longOrNull("guest_seat"),
                    gift = r.boolOrNull("gift"),
                    day = r.optInt("day"),
                    earned = r.optInt("earned"),
                    today = r.optBoolean("today"),
                    units = r.optLong("units"),
                    ownToday = r.optBoolean("own_today", true),
                    shared = r.optInt("shared", r.optInt("earned")),
                )
            },
        ),
        guest = o.optJSONObject("guest")?.let { g ->
            GuestStatus(
                state = g.getString("state"),
                hostSeat = g.longOrNull("host_seat"),
                gift = g.boolOrNull("gift"),
                day = g.optInt("day"),
                days = g.optString("days"),
                units = g.optLong("units"),
            )
        },
    )
}.getOrNull()

/** Title for a found invitation; names the partner's seat when known. */
fun inviteFoundTitle(seat: Long?): String = when {
    // For example, seat 42 gives "Partner 42 invited you".
    seat != null -> "Partner $seat invited you"
    else -> "A partner invited you"
}

/** Whether this text looks like an invitation link, message or code. */
fun looksLikeInvitation(text: String): Boolean =
    "#i=" in text || text.contains("nvitation", ignoreCase = true) || text.trim().length <= 16

/** What is wrong with an invitation code someone typed, if it obviously is. */
fun inviteCodeProblem(text: String, found: Boolean): String? {
    // The problem text replaces the paste hint in InviteCodeEntry.
    val t = text.trim()
    // Nothing is reported for an empty field or once the invitation was found.
    if (t.isEmpty() || found) return null
    // Dashes and spaces are separators and don't count, so "ABCD-EFGH 12" counts as 10 characters.
    val n = t.filterNot { it == '-' || it == ' ' }
    // Any other punctuation marks the text as not a code, whatever its length.
    if (!n.all { it.isLetterOrDigit() }) return "Not an invitation code"
    // For example, "AB-CD 12" leaves 6 characters and gives "Too short: 6 of 12 characters."; 12
    // or more characters that were not found give "Not an invitation code".
    return if (n.length < 12) "Too short: ${n.length} of 12 characters." else "Not an invitation code"
}

/**
 * Singular only for exactly 1: days(1) is "1 day", while days(0) and days(3) are plural.
 */
private fun days(n: Long) = "$n day${if (n == 1L) "" else "s"}"
/**
 * Rounds up: 1.5 days ahead gives (at + DAY - 1) / DAY = 2, so "in 2 days". Anything up to one
 * day, including a time already past, gives "in less than a day".
 */
private fun inDays(at: Long): String = when {
    at <= DAY -> "in less than a day"
    else -> "in ${days((at + DAY - 1) / DAY)}"
}

/** When the next invitations come back. */
fun invitesBackLine(h: HostStatus, now: Long): String = if (h.nextMs <= 0L) {
    "No invitation left for now."
} else {
    // Invitations still in use are held for 30 days after they are made.
    val holding = h.list.count {
        // An invitation counts when it is neither expired nor cancelled and its 30-day hold ends
        // after now but before one day past nextMs. For example, with nextMs two days ahead, an
        // invitation made 28.5 days ago ends in 1.5 days and counts. coerceAtLeast(1) means a set
        // nextMs always promises at least one, giving a line such as "2 new invitations in 2
        // days."
        it.state != "expired" && it.state != "cancelled" &&
            it.madeMs + 30L * DAY > now && it.madeMs + 30L * DAY < h.nextMs + DAY
    }.coerceAtLeast(1)
    "$holding new invitation${if (holding == 1) "" else "s"} ${inDays(h.nextMs - now)}."
}

// Asks each founder relay for the invite status: [status, why].
// The reason is null when some relay gave no network error.
fun askInviteStatus(c: Context, genesis: String, wallet: String): Pair<String?, String?> {
    // The relays are tried in the order Network.founderRelays gives them, and the first non-null
    // answer wins.
    val relays = Network.founderRelays(c)
    // Nothing is sent when no relay is known, and the reason is returned so the card can say why.
    if (relays.isEmpty()) return null to "no meeting point is known yet"
    // down records a relay that failed with no network error recorded; obstacle keeps the latest
    // recorded error.
    var down = false
    var obstacle: String? = null
    for (relay in relays) {
        // An exception from the status call counts the same as a null answer. The relay that
        // answered is stored in Network.founderGood before returning.
        runCatching { PlataInvites.status(relay, genesis, wallet) }.getOrNull()?.let {
            Network.founderGood = relay
            return it to null
        }
        // The error is read right after each failed attempt, so it belongs to that relay; a
        // throwing read counts as no error.
        val error = runCatching { lastNetworkError() }.getOrNull()
        if (error == null) {
            down = true
        } else {
            obstacle = error
        }
    }
    // For example, if relay A fails with an error and relay B fails without one, the result is
    // (null, null). If every relay fails with an error, the last relay's error is the reason.
    return null to (if (down) null else obstacle)
}

/** What to say while the founder's phone has not answered. */
fun inviteNoAnswerLine(wait: InviteWait?, now: Long): String = if (wait == null || now - wait.sinceMs < INVITE_WAIT_SAID_MS) {
    "Checking with the network."
} else {
    // After the first 15 seconds, the wait's reason is quoted with its trailing dots removed so
    // the sentence does not end in "..". For example, "timeout." becomes "…not reached yet:
    // timeout. Trying again."
    wait.why?.let {
        "The founder's phone is not reached yet: ${it.trimEnd('.')}. Trying again."
    } ?: INVITE_NO_ANSWER
}

/** What a host sees on their card. `status.host==null` means nothing is known yet. */
fun inviteCard(status: InviteStatus?, now: Long, wait: InviteWait? = null): InviteCardView {
    // Terms come from the same status, so the rates on the card match the latest answer, or the
    // defaults before any answer.
    val terms = inviteTerms(status)
    val h = status?.host
    // The first matching case wins, so any block is explained before the count of invitations left
    // is checked.
    val why = when {
        h == null -> inviteNoAnswerLine(wait, now)
        h.block == "not_partner" -> INVITE_NOT_SEEN
        // For example, minDays 30 and partnerDays 26 give "4 days to go". An unknown partnerDays
        // counts as 0, and the count never drops below 1, so the line never reads "0 days to go".
        h.block == "new" -> "You can invite after ${h.minDays} days as a partner. " +
            "${days((h.minDays - (h.partnerDays ?: 0L)).coerceAtLeast(1L))} to go."
        h.block == "stopped" -> "Invitations are stopped for this partner."
        h.block == "paused" -> "Invitations are paused for now."
        // Any other non-empty block value gets a general line.
        h.block.isNotEmpty() -> "Invitations are not open for this partner."
        // With no block but nothing left, the card says when invitations come back instead.
        h.left <= 0 -> invitesBackLine(h, now)
        else -> null
    }
    // The count is shown only when the host is known and not blocked, and the invite button is
    // enabled exactly when no reason was found.
    return InviteCardView(
        left = if (h != null && h.block.isEmpty()) h.left else null,
        line = "Each one shares ${plata(terms.shared)} PLATA over ${terms.days} days. " +
            "You are paid each day both phones earn.",
        forThem = "+${plata(terms.aDayGuest)} a day",
        forYou = "+${plata(terms.aDayHost)} a day",
        enabled = why == null,
        reason = why,
    )
}

/** How to say where an invite is, and whether it is earning today. */
fun inviteWord(state: String, today: Boolean): Pair<String, Boolean?> = when (state) {
    "open" -> "NOT USED YET" to null
    "vouching", "asked" -> "BEING ACCEPTED" to null
    "running" -> if (today) "EARNING" to true else "NOT EARNING TODAY" to false
    "done" -> "DONE" to null
    "expired" -> "EXPIRED" to null
    "cancelled" -> "TAKEN BACK" to null
    "refused" -> "REFUSED" to null
    else -> state.uppercase() to null
}

/**
 * An hour or a month left gives the same kind of line: one day or less, including a time already
 * past, reads "a few more hours". Longer times round up, so 2.3 days give "Valid 3 more days.";
 * the count is then always at least 2, so the plural form holds.
 */
private fun validLine(untilMs: Long, now: Long): String {
    val left = untilMs - now
    return if (left <= DAY) {
        "Valid a few more hours."
    } else {
        "Valid ${days((left + DAY - 1) / DAY).replace(" day", " more day")}."
    }
}

/** The invitations list: this phone's own codes merged with the server's
 *  list by mark, numbered from the oldest and returned newest first.
 *  Expired, cancelled and refused invitations drop out a week after
 *  their end. */
fun inviteRows(mine: List<MyCode>, status: InviteStatus?, nowMs: Long): List<InviteRow> {
    val t = inviteTerms(status)
    // Server invitations are keyed by mark; if two share a mark, associateBy keeps the last one.
    val theirs = (status?.host?.list ?: emptyList()).associateBy { it.mark }
    val mineByMark = mine.associateBy { it.mark }

    /** One invitation, from this phone's record, the server's, or both. */
    data class One(
        val mark: String,
        val made: Long,
        val until: Long,
        val code: MyCode?,
        val host: HostInvite?,
        val state: String,
    )

    // Every mark from this phone or the server appears once: this phone's marks first, then those
    // only the server knows.
    return (mine.map { it.mark } + theirs.keys).distinct().map { m ->
        val code = mineByMark[m]
        val server = theirs[m]
        // This phone's times are preferred. With neither record, the times are 0, so an unclaimed
        // entry reads as expired.
        val madeMs = code?.madeMs ?: server?.madeMs ?: 0L
        val validUntilMs = code?.validUntilMs ?: server?.validUntilMs ?: 0L
        // The server's state wins once it is past "open".
        val state = when {
            // For example, the server says "open" but this phone cancelled it, giving "cancelled";
            // the server says "running", which wins even over a local cancel.
            server != null && server.state != "open" -> server.state
            code?.cancelled == true -> "cancelled"
            // Expiry is checked only when neither the server nor this phone has moved the
            // invitation on.
            nowMs > validUntilMs -> "expired"
            else -> "open"
        }
        One(m, madeMs, validUntilMs, code, server, state)
    }.sortedBy { it.made }.mapIndexed { index, one ->
        val number = index + 1
        val host = one.host
        // Only a running invitation gets a true or false mark, and it is true only when the server
        // reports today.
        val (howDone, positive) = inviteWord(one.state, host != null && host.today)
        val seat = host?.guestSeat?.let { "Partner $it" }
        // Each known state has its own lines; unknown states get a row with only the state word.
        val row = when (one.state) {
            "vouching", "asked" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                lines = listOf("Someone used it. Nothing to do."),
            )
            "expired" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                lines = listOf("Not used: it came back to you."),
            )
            "cancelled" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                lines = listOf("It came back to you."),
            )
            "refused" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                lines = listOf("The founder did not accept it."),
            )
            "open" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                lines = listOfNotNull(
                    validLine(one.until, nowMs),
                    if (one.code == null) "Made on another phone." else null,
                    if (one.code != null && !one.code.registered && host == null)
                        "Not confirmed yet. It is kept on this phone."
                    else null,
                ),
                shown = one.code?.shown,
                code = one.code,
            )
            "done", "running" -> {
                // The day is clamped to 1..days, so a missing day 0 shows as day 1 and the
                // progress fraction day / days stays within (0, 1].
                val day = (host?.day ?: 0).coerceIn(1, t.days)
                // For example, seat 7 on day 3 of 30 gives "Partner 7 · day 3 of 30"; with no seat
                // the first letter is raised, giving "Day 3 of 30".
                val progress = listOfNotNull(seat, "day $day of ${t.days}").joinToString(" \u00b7 ")
                    .replaceFirstChar { c -> c.uppercase() }
                // No gift line for an invitation without a gift and nothing paid.
                val gift = host
                    ?.takeIf { h -> !(h.gift == false && h.units <= 0L) }
                    ?.let { h -> "+" + plata(h.units) }
                // The lines cover, in order: whether their phone earned today, or how many days it
                // has earned; whether your own phone still has to earn today; the paid days when
                // fewer than the earned days; and the used-up gift budget.
                InviteRow(
                    one.mark, number, one.state, howDone, positive, progress, gift,
                    listOfNotNull(
                        if (one.state == "running" && (host == null || !host.today))
                            "Their phone is off or paused. Earn shows them how to keep it running."
                        else "Their phone earned ${host?.earned ?: 0} of ${days(day.toLong())}.",
                        if (one.state == "running" && host != null && host.today && !host.ownToday)
                            "Your phone has not earned today yet. Your share waits for it."
                        else null,
                        if (host == null || host.shared >= host.earned) null
                        else "Both phones earned on ${days(host.shared.toLong())}: those are your paid days.",
                        if (host?.gift == false) "No gift with this one: the gift budget was used up." else null,
                    ),
                    day.toFloat() / t.days,
                )
            }
            else -> InviteRow(one.mark, number, one.state, howDone, positive)
        }
        // Finished invitations stay listed for a week (604800000 ms) after their end.
        if (row.state in setOf("expired", "cancelled", "refused") && nowMs - one.until > KEEP_ENDED_MS) null
        else row
    }.filterNotNull().reversed() // newest first
}

/**
 * For example, day 4 gives "Day 4: no gift.", which GiftCard draws in red before GIFT_MISSED_WHY.
 */
fun giftMissedLine(day: Int) = "Day $day: no gift."

/** The gift panel for an invitee whose invitation is running or done;
 *  null otherwise. */
fun giftView(g: GuestStatus?, t: InviteTerms): GiftView? {
    // Only a guest whose invitation is running or done gets a panel.
    if (g == null || (g.state != "running" && g.state != "done")) return null
    val total = plata(t.guestTotal)
    // A refused gift is checked before "done", so a finished invitation without a gift still says
    // why.
    if (g.gift == false) return GiftView(
        "GIFT",
        line = "No gift with this invitation: the gift budget was used up.",
        canHide = true,
    )
    // A finished gift shows only the total received, with no day marks.
    if (g.state == "done") return GiftView(
        "GIFT · COMPLETE",
        line = "${plata(g.units)} of $total PLATA received.",
        canHide = true,
    )
    // While the gift flag is unknown, the panel shows only a checking line and cannot be hidden.
    if (g.gift == null) return GiftView(
        "GIFT",
        line = "Gift: being checked.",
    )
    // Clamped so that day - 1 is a valid tile index for GiftMarks.
    val day = g.day.coerceIn(1, t.days)
    // 'd' marks a day whose gift was earned.
    val today = g.days.getOrNull(day - 1) == 'd'
    // For example, day 30 of 30 leaves 0 and shows "Last day"; day 27 shows "3 days left".
    val left = t.days - day
    // For example, days "ddm" with a 5-day window pads to "ddmll". missedDay looks only at the
    // days up to today: "dmdm" on day 3 gives "dmd", whose last 'm' is at index 1, so day 2.
    return GiftView(
        label = "GIFT · DAY $day OF ${t.days}",
        right = if (today) "+${plata(t.aDayGuest)} today" else "No gift yet today",
        rightGood = today,
        // One mark per day of the window, 'l' for days still to come.
        marks = g.days.padEnd(t.days, 'l').take(t.days),
        today = day - 1,
        received = "${plata(g.units)} of $total PLATA received",
        daysLeft = if (left <= 0) "Last day" else "${days(left.toLong())} left",
        // 1-based day of the last missed gift so far, if any.
        missedDay = g.days.take(day).lastIndexOf('m').takeIf { it >= 0 }?.plus(1),
    )
}

/** The line shown to an invitee while a taken invitation waits for
 *  the founder; null when there is nothing to say. */
internal fun inviteWaitLine(
    task: JoinTask?,
    status: InviteStatus?,
    answeredAt: Long?,
    nowMs: Long,
): String? {
    // With no taken invitation, or one not yet kept, there is nothing to say.
    if (task?.invite == null) return null
    val keptAt = task.keptAt ?: return null
    // Only an answer that came after the invitation was kept counts.
    val guest = status
        ?.takeIf { answeredAt != null && answeredAt >= keptAt }
        ?.guest
    // The founder's own answer is checked first; the lost case needs a fresh answer that has no
    // guest record at all.
    return when {
        guest?.state == "asked" ->
            "Waiting for the founder to accept it."
        guest?.state == "refused" ->
            "This invitation was refused."
        // For example, an invitation kept at time t and answered at t + 1 minute without a guest
        // record shows the lost line once now passes t + 3 minutes.
        guest == null &&
            answeredAt != null &&
            answeredAt >= keptAt &&
            nowMs - keptAt > INVITE_LOST_AFTER_MS ->
            "This invitation is no longer valid. Your request was sent: tell the founder who you are."
        else -> null
    }
}

/** The request sheet with the taken invitation's code cleared, keeping
 *  only what was asked before. */
internal fun shownAsk(ask: AskState, task: JoinTask?): AskState =
    if (task?.invite != null && ask.text.contains(task.invite))
        /**
         * When the request text still contains the taken code, it is replaced by a fresh AskState
         * that keeps only the asked flag; every other field goes back to its default.
         */
        AskState(asked = ask.asked) else ask

/** How often, in milliseconds, to ask for the invitation status at
 *  this moment; null when not at all. */
internal fun inviteAskEvery(
    stage: SeatStage,
    task: JoinTask?,
    status: InviteStatus?,
    onInviteScreen: Boolean,
): Long? =
    when {
        // For a seated phone: every 10 s until the first status arrives, 30 s on the invite
        // screen, and off that screen 60 s while not yet a partner, otherwise every 5 minutes.
        stage is SeatStage.Seated ->
            when {
                status == null -> 10000L
                // status.host needs no null check here because parseInviteStatus requires it.
                !onInviteScreen -> when (status.host.block) {
                    "not_partner" -> 60000L
                    else -> 300000L
                }
                else -> 30000L
            }
        // An invitee still waiting on a kept invitation.
        task?.invite != null && task.keptAt != null &&
            (stage is SeatStage.Waiting || stage == SeatStage.NotAsked) -> 30000L
        else -> null
    }

/** News from the difference between two answers about invitations. */
fun inviteNews(old: InviteStatus?, new: InviteStatus): List<InviteNotice> {
    if (old == null) return emptyList() // the first answer is the starting line
    // Terms come from the newer answer, so the day count in notices matches the current window.
    val t = inviteTerms(new)
    val out = mutableListOf<InviteNotice>()
    val g = new.guest
    val og = old.guest
    if (g != null && og != null) {
        // For example, units going from 300 to 400 give a notice for plata(100), with the day
        // clamped to 1..days.
        if (g.units > og.units) {
            val day = g.day.coerceIn(1, t.days)
            out += InviteNotice(
                InviteNotices.GUEST_GIFT,
                "Day $day of ${t.days}: +${plata(g.units - og.units)} PLATA",
                "Gift for earning today. ${plata(g.units)} of ${plata(t.guestTotal)} received.",
            )
        }
        // A new missed mark since the last answer.
        val miss = g.days.count { it == 'm' }
        if (miss > og.days.count { it == 'm' })
            out += InviteNotice(
                InviteNotices.GUEST_MISSED,
                "No gift yesterday",
                "Your phone did not earn. Tap to see why.",
            )
    }
    // Host invitations are matched by mark. One with no previous entry is skipped, so a new
    // invitation gives no notice the first time it appears.
    val oldByMark = old.host.list.associateBy { it.mark }
    for (invite in new.host.list) {
        val previous = oldByMark[invite.mark] ?: continue
        val who = invite.guestSeat?.let { "Partner $it" } ?: "Their phone"
        // Each increase in units becomes its own gift notice, naming the partner's seat when
        // known.
        if (invite.units > previous.units)
            out += InviteNotice(
                InviteNotices.HOST_GIFT,
                "+${plata(invite.units - previous.units)} PLATA from your invitation",
                "$who earned today. Day ${invite.day.coerceIn(1, t.days)} of ${t.days}.",
            )
        val used = setOf("open", "asked", "vouching")
        when {
            // Going straight from any not-yet-running state to running gives one "used" notice.
            // Going open to asked, and later asked to running, gives two, one per answer.
            previous.state in used && invite.state == "running" ->
                out += InviteNotice(
                    InviteNotices.HOST_USED, "Your invitation was used",
                    (invite.guestSeat?.let { "Partner $it joined." } ?: "They joined.") +
                        if (invite.gift == false) " No gift with this one." else " You are paid each day both phones earn.",
                )
            // Only an invitation that was still open counts here; asked to vouching is not news.
            previous.state == "open" && (invite.state == "asked" || invite.state == "vouching") ->
                out += InviteNotice(InviteNotices.HOST_USED, "Your invitation was used", "It is being accepted.")
            else -> {}
        }
    }
    return out
}

/**
 * True while an invitation is under way: we were invited, a guest or hosted invite is
 * still open or running, or one of our codes is neither cancelled nor expired.
 */
fun inviteWatch(
    last: InviteStatus?,
    codes: List<MyCode>,
    invited: Boolean,
    now: Long,
): Boolean {
    // Checks run from cheapest to broadest, and the first match returns true.
    if (invited) return true
    val guest = last?.guest?.state
    if (guest in setOf("asked", "vouching", "running")) return true
    val hosted = last?.host?.list.orEmpty()
    if (hosted.any { it.state in setOf("open", "asked", "vouching", "running") }) return true
    // A code counts as live up to and including its valid-until moment.
    if (codes.any { !it.cancelled && now <= it.validUntilMs }) return true
    return false
}

/** Milliseconds as seconds with one decimal, e.g. "1.3 s". */
private fun tenths(ms: Long): String =
    String.format(Locale.US, "%.1f s", ms.coerceAtLeast(0L) / 1000.0)

/** Milliseconds as whole seconds, e.g. "12 s". */
private fun whole(ms: Long): String = "${ms.coerceAtLeast(0L) / 1000} s"

/**
 * The steps of an invitation: made on this phone, registered with the network, and
 * used by the person invited. The running step shows the seconds counted so far.
 */
fun inviteSteps(s: InviteScreenState, now: Long): List<ProgressStep> {
    // Whether a code exists decides if the later steps can begin at all.
    val made = s.code != null
    // A failure wins over everything else. A made code shows the measured making time, or, when
    // none was measured, the day and short month the code was made. Otherwise the step is running,
    // with whole seconds counted since the tap.
    val creating =
        if (s.failed != null) ProgressStep(
            "Not made", s.failed, StepState.Failed)
        else if (made) ProgressStep(
            "Made on this phone", null, state = StepState.Done,
            time = s.madeMs?.let { tenths(it) } ?: s.code?.madeMs?.takeIf { it > 0 }
                ?.let { SimpleDateFormat("d MMM", Locale.US).format(Date(it)) })
        else ProgressStep(
            "Making it on this phone", null, state = StepState.Now,
            time = whole(now - s.tapAt))
    // Registration waits until the code exists. Then it shows the seconds counted while running,
    // the measured time once done, and for any other stage that the code is only kept on this
    // phone.
    val registering =
        if (!made) ProgressStep(
            "Registered with the network", null, state = StepState.Later)
        else when (s.register) {
            RegisterStage.Running -> ProgressStep(
                "Registering with the network",
                "Up to two minutes.", state = StepState.Now,
                time = whole(now - s.registerSince))
            RegisterStage.Done -> ProgressStep(
                "Registered with the network", null, state = StepState.Done,
                time = s.registerMs?.let { tenths(it) })
            else -> ProgressStep(
                "Not confirmed yet",
                "It is kept on this phone.", state = StepState.Later)
        }
    // The third step is done only once s.used is set; it never shows a running state.
    return listOf(
        creating, registering,
        ProgressStep("Used by the person you invite", null,
            state = if (s.used) StepState.Done else StepState.Later),
    )
}

/** A small muted label over a monospace value. */
@Composable
private fun Figure(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    val design = LocalDesign.current
    // The label is one line with wide letter spacing, and the value is monospace, so figures
    // placed side by side line up.
    Column(modifier, verticalArrangement = Arrangement.Top) {
        Text(label, color = design.textMuted, fontSize = 10.sp,
            fontWeight = FontWeight.Medium, letterSpacing = 2.4.sp, maxLines = 1)
        Spacer(Modifier.height(5.dp))
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

/**
 * A compact banner for a found invitation: "See it" and "Not now" only pass the tap to the caller.
 */
@Composable
fun InviteFoundPlate(found: InviteFound, onSee: () -> Unit, onDismiss: () -> Unit) {
    val design = LocalDesign.current
    Column(
        Modifier.fillMaxWidth().plate(design).padding(start = 18.dp, end = 8.dp, top = 14.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        PlateLabel("Invitation found")
        Spacer(Modifier.height(6.dp))
        Text(inviteFoundTitle(found.seat), color = design.text, fontSize = 20.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onDismiss) { Text("Not now", color = design.textMuted) }
            TextButton(onSee) { Text("See it", color = LocalDesign.current.text) }
        }
    }
}

/** The card shown once an invitation is found: its title, what it pays each day and in all,
 *  and the choice to join with it or without it. */
@Composable
fun ColumnScope.InviteFoundCard(
    found: InviteFound,
    terms: InviteTerms,
    rate: Long?,
    onJoin: () -> Unit,
    onWithout: () -> Unit,
) {
    val design = LocalDesign.current
    Spacer(Modifier.height(8.dp))
    Column(
        plate(Modifier.fillMaxWidth(), design, fill = true)
            .padding(horizontal = 20.dp, vertical = 18.dp),
    ) {
        PlateLabel("Invitation found")
        Spacer(Modifier.height(8.dp))
        Text(
            inviteFoundTitle(found.seat), color = design.text, fontSize = 24.sp, lineHeight = 30.sp,
        )
        Spacer(Modifier.height(14.dp))
        PlateLine()
        Spacer(Modifier.height(12.dp))
        // Each figure gets weight 1, so the three columns share the width equally whatever their
        // text.
        Row(verticalAlignment = Alignment.Top) {
            Figure(
                "EACH DAY", "+${plata(terms.aDayGuest)}", design.positive, Modifier.weight(1f),
            )
            Figure(
                "FOR", "${terms.days} days", design.text, Modifier.weight(1f),
            )
            Figure(
                "IN ALL", "${plata(terms.guestTotal)} PLATA", design.text, Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Paid each day your phone earns. No form, no wait.",
            color = design.textMuted, fontSize = 14.sp, lineHeight = 20.sp,
        )
    }
    Spacer(Modifier.height(16.dp))
    BigButton("Join", onClick = onJoin)
    Spacer(Modifier.height(12.dp))
    Text(
        text = "Joining makes your phone a partner: it helps confirm payments and earns " +
            "PLATA. ${dataPerHour(rate)}.",
        color = design.textMuted, fontSize = 14.sp, lineHeight = 20.sp,
    )
    Spacer(Modifier.height(16.dp))
    // The weighted spacer takes the free height of the caller's column and pushes the secondary
    // button to the bottom; weight needs the ColumnScope receiver.
    Spacer(Modifier.weight(1f))
    SecondaryButton(
        text = "Join without this invitation",
        height = 56.dp,
        onClick = onWithout,
    )
    Spacer(Modifier.height(24.dp))
}

/** The invitation code entry: a button until typing starts, then the paste field with its hint
 *  or the problem found in what was typed. */
@Composable
fun InviteCodeEntry(s: InvitesState, act: InviteActions) {
    val design = LocalDesign.current
    // Until typing starts, only the button is drawn and the function returns early.
    if (!s.typing) {
        TextButton(
            onClick = act.openCode,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                "Got an invitation code?",
                color = design.textMuted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
        return
    }
    // The field shows s.typed, and each change is passed to act.code; the field keeps no text of
    // its own.
    OutlinedTextField(
        value = s.typed,
        onValueChange = act.code,
        modifier = Modifier.fillMaxWidth(),
        enabled = true,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
        label = { Text("Invitation code") },
        shape = fieldShape(),
    )
    Spacer(Modifier.height(6.dp))
    // A problem found in the typed text replaces the paste hint.
    Text(
        text = s.typedProblem ?: "Paste the link, the message or the code.",
        color = design.textMuted, fontSize = 14.sp, lineHeight = 19.sp,
    )
}

// Draws the gift code as rows of 15 coloured tiles; the tile at `index` is highlighted.
@Composable
private fun GiftMarks(code: String, index: Int) {
    // The tiles read 'd' for a day earned and 'm' for a day missed; any other letter is drawn as a
    // faint day to come.
    val d = LocalDesign.current
    val shape = d.shape(3.dp)
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        // The tiles are split into rows of 15, and a tile's absolute index is rowIndex * 15 + i,
        // so index 17 is the third tile of the second row.
        code.chunked(15).forEachIndexed { rowIndex, row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEachIndexed { i, c ->
                    val absolute = rowIndex * 15 + i
                    val decor =
                        when {
                            // Today is bright green when earned; when not yet earned it is only
                            // outlined, so today is marked either way.
                            c == 'd' && absolute == index -> Modifier.background(d.positive, shape)
                            c == 'd' -> Modifier.background(d.text.copy(alpha = 0.82f), shape)
                            c == 'm' -> Modifier.background(d.negative.copy(alpha = 0.60f), shape)
                            absolute == index -> Modifier.edge(width = 1.dp, color = d.positive, shape = shape)
                            else -> Modifier.background(d.text.copy(alpha = 0.09f), shape)
                        }
                    // Weight plus aspectRatio(1f) makes each tile a square whose side is one
                    // fifteenth of the row minus the gaps.
                    Box(Modifier.weight(1f).aspectRatio(1f).then(decor))
                }
                // Pad a short last row so its tiles keep the same width as the full rows.
                repeat(15 - row.length) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
fun GiftCard(view: GiftView, onClick: () -> Unit = {}) {
    // Each section below is drawn only when the view has it, so the same card serves the running,
    // done, no-gift and checking panels from giftView.
    val d = LocalDesign.current
    Column(
        Modifier
            .fillMaxWidth()
            .plate(d)
            .padding(horizontal = 18.dp, vertical = 16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { PlateLabel(view.label) }
            // A good right-hand note is green, larger and monospace; otherwise it is small and
            // muted.
            view.right?.let {
                Spacer(Modifier.width(8.dp))
                Text(
                    it,
                    color = if (view.rightGood) d.positive else d.textMuted,
                    fontFamily = if (view.rightGood) FontFamily.Monospace else FontFamily.Default,
                    fontSize = if (view.rightGood) 15.sp else 12.sp,
                    maxLines = 1
                )
            }
        }
        // Only the running view carries marks, with today as the 0-based tile index.
        view.marks?.let {
            Spacer(Modifier.height(12.dp))
            GiftMarks(it, view.today)
        }
        // The figures row is drawn when either side is present; a missing side becomes an empty
        // string so the other keeps its place.
        if (view.received != null || view.daysLeft != null) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    view.received ?: "",
                    color = d.textMuted,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    view.daysLeft ?: "",
                    color = d.textMuted,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
        // Only the "Day N: no gift." part is red; the explanation that follows stays muted.
        view.missedDay?.let { day ->
            Spacer(Modifier.height(8.dp))
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = d.negative)) { append(giftMissedLine(day)) }
                    append(" $GIFT_MISSED_WHY")
                },
                color = d.textMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }
        view.line?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = d.textMuted, fontSize = 14.sp, lineHeight = 20.sp)
        }
        // Only views marked canHide get the tap target.
        if (view.canHide) {
            TextButton(onClick = onClick, contentPadding = PaddingValues(0.dp)) {}
        }
    }
}

/**
 * Invitations: the signup bonus and the home "Invitations" card that leads to inviting people.
 */

/** The default bonus offered with an invitation, prefilled for the granter. */
const val INVITE_DEFAULT_BONUS: Double = 5.0

@Composable
fun InvitationsCard(view: InviteCardView, onInvite: () -> Unit) {
    // The view comes from inviteCard; this composable only draws it.
    val design = LocalDesign.current
    Column(Modifier.fillMaxWidth().plate(design).padding(horizontal = 18.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.weight(1f).padding(bottom = 3.dp)) {
                PlateLabel("Invitations")
            }
            // A null count, while the host is unknown or blocked, hides both the number and "left
            // this month".
            view.left?.let { left ->
                Text("$left", fontSize = 22.sp, color = design.text, fontWeight = FontWeight.Light, maxLines = 1)
                Spacer(Modifier.width(5.dp))
                Text(
                    "left this month",
                    color = design.textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 3.dp),
                    maxLines = 1
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(view.line, color = design.textMuted, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(14.dp))
        Row {
            Figure("FOR THEM", view.forThem, design.positive, Modifier.weight(1f))
            Figure("FOR YOU", view.forYou, design.positive, Modifier.weight(1f))
        }
        Spacer(Modifier.height(16.dp))
        // The button is disabled exactly when inviteCard found a reason, and that reason is shown
        // right under it.
        BigButton("Invite someone", view.enabled, onInvite)
        view.reason?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = design.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

// ── My invitations ────────────────────────────────────────────────────────

/**
 * Our standing invitations: one plate each. A row with a code gets Send again /
 * Cancel it; Cancel first asks for a confirmation, and while a cancellation is
 * in flight no buttons are shown so it can't be tapped twice.
 */
@Composable
fun MyInvitations(
    rows: List<InviteRow>,
    s: InvitesState,
    act: InviteActions,
) {
    // Rows come from inviteRows, newest first; the state only carries the cancel flow and the row
    // note.
    val d = LocalDesign.current
    PlateLabel("My invitations")
    // An empty list shows "None yet." and returns before any plate is drawn.
    if (rows.isEmpty()) {
        Spacer(Modifier.height(6.dp))
        Text("None yet.", color = d.textMuted, fontSize = 14.sp)
        return
    }
    rows.forEach { row ->
        Spacer(Modifier.height(10.dp))
        Column(
            modifier = Modifier.fillMaxWidth().plate(d, radius = 16.dp)
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { PlateLabel("Invitation ${row.number}") }
                // Green for earning today, red for not earning today, muted for every state that
                // has no such mark.
                Text(
                    row.word,
                    color = when (row.good) { true -> d.positive; false -> d.negative; null -> d.textMuted },
                    fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp, maxLines = 1,
                )
            }
            row.title?.let { t ->
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t, color = d.text, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    row.amount?.let { Text(it, color = d.positive, fontSize = 15.sp, fontFamily = FontFamily.Monospace, maxLines = 1) }
                }
            }
            // Only open rows made on this phone carry a shown code.
            row.shown?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = d.text, fontSize = 18.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.5.sp)
            }
            row.lines.forEach { line ->
                Spacer(Modifier.height(4.dp))
                Text(line, color = d.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
            // Progress bar: a faint track with the tinted fraction on top.
            row.progress?.let { frac ->
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier.fillMaxWidth().height(3.dp).background(d.text.copy(alpha = 0.08f)),
                ) {
                    // The fraction is clamped again so a bad value can never draw past the track.
                    Box(Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).height(3.dp).background(d.tint))
                }
            }
            // Buttons appear only on rows backed by this phone's own code, which inviteRows
            // attaches to open rows.
            row.code?.let { code ->
                Spacer(Modifier.height(12.dp))
                val cancelling = s.cancelling == code.code
                val confirming = s.confirmCancel == code.code
                // The in-flight check comes first, so a row being cancelled shows no buttons even
                // if it is still marked for confirmation.
                when {
                    cancelling -> {} // nothing can be tapped while it runs
                    confirming -> {
                        Text("Cancel this invitation?", color = d.text, fontSize = 14.sp)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(Modifier.weight(1f)) { SecondaryButton("Cancel it", 48.dp) { act.cancel(code) } }
                            Box(Modifier.weight(1f)) { SecondaryButton("Keep it", 48.dp, act.keep) }
                        }
                    }
                    else -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(Modifier.weight(1f)) { SecondaryButton("Send again", 48.dp) { act.sendAgain(code) } }
                            Box(Modifier.weight(1f)) { SecondaryButton("Cancel it", 48.dp) { act.askCancel(code) } }
                        }
                    }
                }
            }
            // A note addressed to this row (matched by its mark) shows under it.
            s.rowNote?.takeIf { it.first == row.mark }?.let { (_, note) ->
                Spacer(Modifier.height(8.dp))
                Text(note, color = d.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

@Composable
fun InviteScreen(
    s: InviteScreenState,
    qr: ImageBitmap?,
    onSend: () -> Unit,
    onCopy: () -> Unit,
    onRegister: () -> Unit,
    onBack: () -> Unit,
    nowMs: Long? = null,
) {
    Page(false) {
        val d = LocalDesign.current
        // Pending means the screen is still waiting: no failure, and either no code yet or
        // registration running.
        val pending = s.failed == null && (s.code == null || s.register == RegisterStage.Running)
        // now restarts its producer whenever pending or nowMs changes; a passed nowMs is also the
        // starting value, otherwise the system clock is.
        val now by produceState(nowMs ?: System.currentTimeMillis(), pending, nowMs) { inviteNowTicker(pending, nowMs) }
        TopBar("Invitation", onBack)
        Spacer(Modifier.height(8.dp))
        Column(
            Modifier.fillMaxWidth().plate(d, true).padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PlateLabel("Invitation code")
            Spacer(Modifier.height(8.dp))
            // The field shows the code once it exists, "No code" after a failure, and "Making your
            // code" before that.
            Text(
                s.code?.shown ?: if (s.failed != null) "No code" else "Making your code",
                color = if (s.code != null) d.text else d.textMuted,
                fontSize = if (s.code != null) 26.sp else 20.sp,
                fontFamily = if (s.code != null) FontFamily.Monospace else FontFamily.Default,
                letterSpacing = if (s.code != null) 1.5.sp else 0.sp,
                lineHeight = 32.sp,
            )
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The white background appears only behind a QR image, which keeps the code's dark
                // squares on light; without one the box is a faint placeholder.
                Box(
                    modifier = Modifier
                        .size(QrBoxSize)
                        .clip(qrShape())
                        .background(if (qr != null) Color.White else d.text.copy(alpha = 0.06f))
                        .padding(8.dp),
                ) {
                    if (qr != null) {
                        // FilterQuality.None scales without smoothing, so the QR squares keep hard
                        // edges.
                        Image(qr, "Invitation QR code", Modifier.size(116.dp), filterQuality = FilterQuality.None)
                    }
                }
                Spacer(Modifier.width(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    listOf("For one person.", "Valid 7 days.", "Not used: it comes back to you.").forEach {
                        Text(it, color = d.textMuted, fontSize = 14.sp, lineHeight = 19.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        StepTrail(inviteSteps(s, now))
        // The retry button appears only when the code exists but registration was not confirmed,
        // and it calls onRegister.
        if (s.code != null && s.register == RegisterStage.NotConfirmed) {
            Spacer(Modifier.height(6.dp))
            SecondaryButton("Send again", 48.dp, onRegister)
        }
        Spacer(Modifier.height(14.dp))
        // Sending stays disabled until the code exists.
        BigButton("Send the invitation", enabled = s.code != null, onClick = onSend)
        s.sendNote?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = d.textMuted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))
        // This button is always enabled, but its tap does nothing until a code exists.
        SecondaryButton(
            "Copy the code",
            height = 56.dp,
            onClick = { if (s.code != null) onCopy() },
        )
        s.copyNote?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = d.textMuted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "They open the link, install Plata and tap Join. No form, no wait.",
            color = d.textMuted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * 132 dp is the 116 dp QR image plus 8 dp of padding on each side.
 */
private val QrBoxSize = 132.dp
