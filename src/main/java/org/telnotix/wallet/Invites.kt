package org.telnotix.wallet

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.telnotix.PlataInvites
import org.telnotix.lastNetworkError

/** An invitation read from a code. */
data class InviteFound(
    val code: String,
    val shown: String,
    val seat: Long?,
    val name: String,
    val note: String,
)

fun plata(units: Long): String = formatPhoneExact(units)
fun inviteTerms(status: InviteStatus?) =
    if (status != null) InviteTerms(status.aDayGuest, status.aDayHost, status.days) else InviteTerms()

private const val DAY = 86_400_000L
private const val KEEP_ENDED_MS = 604_800_000L
const val GIFT_MISSED_WHY = "Your phone did not earn that day."
const val INVITE_LOOK_MS = 1_800_000L
const val INVITE_LOST_AFTER_MS = 180_000L
const val INVITE_WAIT_SAID_MS = 15_000L
const val INVITE_NOT_SEEN = "The founder's phone does not see this partner yet. Checking again."
const val INVITE_NO_ANSWER = "The founder's phone did not answer. It may be off or not updated yet. Trying again."

data class InviteCardView(
    val left: Int?,
    val amounts: String,
    val youGet: String,
    val founderGets: String,
    val actionsOpen: Boolean,
    val why: String?,
)

/**
 * Unlike optLong, this keeps a missing or null key apart from 0.
 */
private fun JSONObject.longOrNull(key: String) =
    if (has(key) && !isNull(key)) optLong(key) else null
private fun JSONObject.boolOrNull(key: String) =
    if (has(key) && !isNull(key)) optBoolean(key) else null

/** Parse a found invitation. Null when it can't be read. */
fun parseInviteFound(json: String): InviteFound? = runCatching {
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
 * A null seat is written as JSON null, so parseInviteFound reads it back as null.
 */
fun inviteFoundJson(f: InviteFound): String = JSONObject()
    .put("code", f.code).put("shown", f.shown)
    .put("seat", f.seat ?: JSONObject.NULL).put("name", f.name).put("note", f.note)
    .toString()

/** Parse the list of own codes. Anything it can't read gives an empty list. */
fun parseMyCodes(json: String): List<MyCode> = runCatching {
    val a = JSONArray(json)
    (0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        // One unreadable entry makes the whole list empty.
        MyCode(
            code = o.getString("code"),
            shown = o.optString("shown"),
            note = o.optString("mark"),
            at = o.optLong("made_ms"),
            validUntil = o.optLong("valid_until_ms"),
            cancelled = o.optBoolean("cancelled"),
            taken = o.optBoolean("registered"),
            link = o.optString("link"),
            sent = o.optString("message"),
        )
    }
}.getOrElse { emptyList() }

/** The made code and its sent count, or null when it can't be read. */
fun parseMade(json: String): Pair<String, Int>? = runCatching {
    val o = JSONObject(json)
    // A missing "sent" count reads as 2.
    o.getString("code") to o.optInt("sent", 2)
}.getOrNull()

fun parseInviteStatus(json: String): InviteStatus? = runCatching {
    val o = JSONObject(json)
    // "host" is required; without it the whole status is null. "guest" may be absent.
    val h = o.getJSONObject("host")
    val list = h.optJSONArray("list") ?: JSONArray()
    InviteStatus(
        at = o.optLong("at_ms"),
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
                // A missing "shared" falls back to "earned", and a missing "own_today" reads as
                // true.
                HostInvite(
                    code = r.getString("mark"),
                    state = r.getString("state"),
                    madeMs = r.optLong("made_ms"),
                    validUntil = r.optLong("valid_until_ms"),
                    guestSeat = r.longOrNull("guest_seat"),
                    usable = r.boolOrNull("gift"),
                    days = r.optInt("day"),
                    sent = r.optInt("earned"),
                    today = r.optBoolean("today"),
                    nowUnits = r.optLong("units"),
                    ownToday = r.optBoolean("own_today", true),
                    alwaysSent = r.optInt("shared", r.optInt("earned")),
                )
            },
        ),
        guest = o.optJSONObject("guest")?.let { g ->
            GuestStatus(
                state = g.getString("state"),
                country = g.longOrNull("host_seat"),
                withUs = g.boolOrNull("gift"),
                day = g.optInt("day"),
                of = g.optString("days"),
                sent = g.optLong("units"),
            )
        },
    )
}.getOrNull()

/** Title for a found invitation; names the partner's seat when known. */
fun inviteFoundTitle(seat: Long?): String = when {
    seat != null -> "Partner $seat invited you"
    else -> "A partner invited you"
}

/** Whether this text looks like an invitation link, message or code. */
fun looksLikeInvitation(text: String): Boolean =
    "#i=" in text || text.contains("nvitation", ignoreCase = true) || text.trim().length <= 16

/** What is wrong with an invitation code someone typed, if it obviously is. */
fun inviteCodeProblem(text: String, found: Boolean): String? {
    val t = text.trim()
    // Empty text, or a code already found, is never reported.
    if (t.isEmpty() || found) return null
    // Dashes and spaces are not counted, so "ABCD-EFGH" reads "Too short: 8 of 12 characters."
    val n = t.filterNot { it == '-' || it == ' ' }
    if (!n.all { it.isLetterOrDigit() }) return "Not an invitation code"
    return if (n.length < 12) "Too short: ${n.length} of 12 characters." else "Not an invitation code"
}

private fun days(n: Long) = "$n day${if (n == 1L) "" else "s"}"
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
        // This counts live invitations whose 30-day hold ends before one day past nextMs. It is
        // never less than 1, since nextMs is set.
        it.state != "expired" && it.state != "cancelled" &&
            it.madeMs + 30L * DAY > now && it.madeMs + 30L * DAY < h.nextMs + DAY
    }.coerceAtLeast(1)
    "$holding new invitation${if (holding == 1) "" else "s"} ${inDays(h.nextMs - now)}."
}

// Asks each founder relay for the invite status: [status, why].
// The reason is null when some relay gave no network error.
fun askInviteStatus(c: Context, genesis: String, wallet: String): Pair<String?, String?> {
    val relays = Network.founderRelays(c)
    // With no relays, nothing is asked and this fixed reason is returned.
    if (relays.isEmpty()) return null to "no meeting point is known yet"
    var down = false
    var obstacle: String? = null
    for (relay in relays) {
        // The first relay that answers wins and is marked good. A thrown call counts the same as
        // no answer and moves on to the next relay.
        runCatching { PlataInvites.status(relay, genesis, wallet) }.getOrNull()?.let {
            Network.setFounderGood(relay)
            return it to null
        }
        val error = runCatching { lastNetworkError() }.getOrNull()
        if (error == null) {
            down = true
        } else {
            obstacle = error
        }
    }
    // The reason is dropped whenever any relay failed without a network error, so a reason is
    // shown only when every relay reported one, and then it is the last relay's.
    return null to (if (down) null else obstacle)
}

/** What to say while the founder's phone has not answered. */
fun inviteNoAnswerLine(wait: InviteWait?, now: Long): String = if (wait == null || now - wait.sinceMs < INVITE_WAIT_SAID_MS) {
    "Checking with the network."
} else {
    // The reason's trailing period is removed so the sentence does not end with two.
    wait.why?.let {
        "The founder's phone is not reached yet: ${it.trimEnd('.')}. Trying again."
    } ?: INVITE_NO_ANSWER
}

/** What a host sees on their card. `status.host==null` means nothing is known yet. */
fun inviteCard(status: InviteStatus?, now: Long, wait: InviteWait? = null): InviteCardView {
    val terms = inviteTerms(status)
    val h = status?.host
    // The order matters: any block is reported before the count left. The count is shown only when
    // there is no block.
    val why = when {
        h == null -> inviteNoAnswerLine(wait, now)
        h.block == "not_partner" -> INVITE_NOT_SEEN
        h.block == "new" -> "You can invite after ${h.minDays} days as a partner. " +
            "${days((h.minDays - (h.partnerDays ?: 0L)).coerceAtLeast(1L))} to go."
        h.block == "stopped" -> "Invitations are stopped for this partner."
        h.block == "paused" -> "Invitations are paused for now."
        h.block.isNotEmpty() -> "Invitations are not open for this partner."
        h.left <= 0 -> invitesBackLine(h, now)
        else -> null
    }
    return InviteCardView(
        left = if (h != null && h.block.isEmpty()) h.left else null,
        amounts = "Each one shares ${plata(terms.shared)} PLATA over ${terms.days} days. " +
            "You are paid each day both phones earn.",
        youGet = "+${plata(terms.aDayGuest)} a day",
        founderGets = "+${plata(terms.aDayHost)} a day",
        actionsOpen = why == null,
        why = why,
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

private fun validLine(untilMs: Long, now: Long): String {
    val left = untilMs - now
    // A time already past also lands here.
    return if (left <= DAY) {
        "Valid a few more hours."
    } else {
        "Valid ${days((left + DAY - 1) / DAY).replace(" day", " more day")}."
    }
}
