/*
 * Parses join-request and volunteer JSON into lists and draws two Compose cards: one where a
 * partner turns on vouch requests and handles incoming requests, and one where a user asks
 * volunteers to vouch. OfferCard and RequestRow read everything from an OfferState and pass every
 * button and field change to OfferActions callbacks, so they hold no state of their own.
 * PickVolunteerCard works the same way with PickState and PickActions, and uses openAsks with
 * ASK_FOR_MS to cap open asks at MAX_ASKED. Plain helpers keep the wording and validation out of
 * the composables.
 */
package org.telnotix.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject

/** Requests to join, newest first. Empty on any garbled payload. */
fun parseJoinRequests(json: String): List<JoinRequest> = runCatching {
    // The root must be an array, and any exception (a missing address, name or contact, since
    // getString throws) makes runCatching return an empty list, so one bad entry drops every
    // request.
    val a = JSONArray(json)
    (0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        // A missing text becomes an empty string, and a missing received_ms becomes 0, so such
        // requests sort last.
        JoinRequest(o.getString("address"), o.getString("name"), o.getString("contact"), o.optString("text"),
            o.optLong("received_ms"))
    }.sortedByDescending { it.receivedMs }
}.getOrDefault(emptyList())

/** Volunteers from the "volunteers" array. Empty on any garbled payload. */
fun parseVolunteers(json: String): List<Volunteer> = runCatching {
    // The root must be an object holding a "volunteers" array, and seat, nickname and region are
    // required. A missing days becomes 0, which earningFor shows as "Earning since today".
    val a = JSONObject(json).getJSONArray("volunteers")
    (0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        Volunteer(o.getLong("seat"), o.getString("nickname"), o.getString("region"), o.optLong("days"))
    }
}.getOrDefault(emptyList())

/** At most MAX_ASKED asks can be open at once; an ask stays open for
 *  ASK_FOR_MS (a week). */
const val MAX_ASKED = 3
/**
 * This equals 7 × 86_400_000, so ASK_FOR_MS / 86_400_000 in the pick card's text shows 7.
 */
const val ASK_FOR_MS: Long = 604_800_000

/**
 * Checks run from the largest threshold down. 400 gives "over a year". 95 gives 95 / 30 = 3 months
 * through integer division. 1 gives "1 day", 59 gives "59 days", and 0 or less gives "since
 * today".
 */
fun earningFor(days: Long): String {
    val d = days.toInt()
    return when {
        d >= 365 -> "Earning for over a year"
        d >= 60 -> "Earning for ${d / 30} months"
        d >= 1 -> "Earning for $d day${if (d == 1) "" else "s"}"
        else -> "Earning since today"
    }
}

/** Why the offer form can't be saved yet, or null if it can. */
fun offerProblem(o: OfferState): String? = when {
    // The first failing check wins, so a blank field reports "Add" before any length check.
    // Lengths are counted after trim, so surrounding spaces don't count toward 24 or 40.
    o.nickname.isBlank() -> "Add a nickname."
    o.nickname.trim().length > 24 -> "Nickname too long (24 at most)."
    o.region.isBlank() -> "Add your city or region."
    o.region.trim().length > 40 -> "Region too long (40 at most)."
    else -> null
}

/** Caption and body text for the volunteer cards. */
@Composable private fun Label(s: String) = Text(s, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, letterSpacing = 1.5.sp)
/**
 * Used for body text, hints, errors and per-request notes across both cards.
 */
@Composable private fun Small(s: String) = Text(s, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp)

/** Whether any of the card is worth showing. */
fun offerShown(o: OfferState) = o.on || o.editing || o.requests.isNotEmpty()

/** Volunteer-offer status plus the requests to join inbox. */
@Composable
fun OfferCard(o: OfferState, act: OfferActions) {
    Surface(Modifier.fillMaxWidth(), shape = cardShape(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
            Label("VOUCH REQUESTS")
            Spacer(Modifier.height(6.dp))
            // Null means eligibility is not known yet. A positive value is the number of days
            // until the switch appears, and zero or less shows the switch.
            val days = o.daysLeft
            when {
                days == null -> Small("Checking: a few seconds...")
                days > 0 -> Small("From day 30 as a partner, people can ask you to vouch. " +
                    "$days day${if (days == 1) "" else "s"} to go.")
                else -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Receive vouch requests", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Small("They see your nickname and region, and send their WhatsApp number.")
                        }
                        // The switch reads as on while the form is open, even before the offer has
                        // been saved.
                        PlataSwitch(o.on || o.editing, act.toggle)
                    }
                    // Editing takes precedence, so the form replaces the saved nickname and region
                    // line.
                    if (o.editing) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(o.nickname, act.nickname, Modifier.fillMaxWidth(),
                            label = { Text("Nickname") }, singleLine = true)
                        OutlinedTextField(o.region, act.region, Modifier.fillMaxWidth(),
                            label = { Text("City or region") }, singleLine = true)
                        // offerProblem is evaluated again for the button, so the message shown and
                        // the Save button's enabled state always come from the same rules.
                        offerProblem(o)?.let { Spacer(Modifier.height(6.dp)); Small(it) }
                        Spacer(Modifier.height(10.dp))
                        BigButton("Save", offerProblem(o) == null, act.save)
                    } else if (o.on) {
                        Spacer(Modifier.height(6.dp))
                        Text("${o.nickname}, ${o.region}", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
                        TextButton(act.edit, contentPadding = PaddingValues(0.dp)) { Text("Edit") }
                    }
                    // Progress steps show under either branch whenever the state carries them.
                    o.steps?.let { Spacer(Modifier.height(6.dp)); ProgressSteps(it) }
                }
            }

            // Requests to join: they arrive on this phone only.
            if (o.requests.isNotEmpty() || (o.on && days == 0)) {
                // The section shows when requests exist, or when the offer is on and days is
                // exactly 0. A negative or null days value with no requests hides it.
                Spacer(Modifier.height(12.dp))
                // The count suffix appears only when there is at least one request, e.g. "REQUESTS
                // TO JOIN (2)".
                Label("REQUESTS TO JOIN" + if (o.requests.isNotEmpty()) " (${o.requests.size})" else "")
                if (o.requests.isEmpty()) { Spacer(Modifier.height(4.dp)); Small("None yet. They arrive on this phone only.") }
                o.requests.forEachIndexed { i, r ->
                    if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.surfaceVariant)
                    RequestRow(o, r, act)
                }
            }
        }
    }
    } // OfferCard

/** One request to join, with its contact and actions. */
@Composable
private fun RequestRow(o: OfferState, r: JoinRequest, act: OfferActions) {
    Spacer(Modifier.height(6.dp))
    Text(r.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    // With no contact there is nothing to open or copy, so the quoted message becomes the main
    // content and the WhatsApp and Copy buttons are left out.
    if (r.contact.isBlank()) {
        Text("\"${r.text}\"", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, lineHeight = 21.sp)
        Small("No number. Vouch only if you recognize this message.")
    } else {
        Text("WhatsApp ${r.contact}", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
        if (r.text.isNotBlank()) Small("\"${r.text}\"")
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton({ act.openWhatsApp(r) }) { Text("Open WhatsApp") }
            TextButton({ act.copy(r) }) { Text("Copy") }
        }
    }
    // confirmDismiss holds one address, so at most one request at a time shows the confirm row in
    // place of Vouch and Delete. Requests are matched by address, not by list position.
    if (o.confirmDismiss == r.address) {
        Small("Delete ${r.name}'s request? They are not told.")
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton({ act.dismiss(r.address) }) { Text("Delete") }
            TextButton(act.cancelDismiss) { Text("Cancel") }
        }
    } else {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton({ act.vouch(r) }) { Text("Vouch") }
            TextButton({ act.askDismiss(r.address) }) { Text("Delete") }
        }
    }
    // The note is an address and message pair, shown only under the request whose address matches.
    o.note?.takeIf { it.first == r.address }?.let { Small(it.second) }
}

/** How many asks are still open: made less than ASK_FOR_MS ago. */
fun openAsks(asked: List<Pair<Long, Long>>, nowMs: Long) =
    asked.count { nowMs - it.second < ASK_FOR_MS }

/** Pick a volunteer to vouch for you. */
@Composable
fun PickVolunteerCard(p: PickState, act: PickActions, nowMs: Long = System.currentTimeMillis()) {
    // nowMs defaults to the clock at each call, so an ask counts as expired only once the card is
    // drawn again.
    Surface(Modifier.fillMaxWidth(), shape = cardShape(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
            Label("ASK SOMEONE TO VOUCH")
            Spacer(Modifier.height(6.dp))
            // Copying into a local lets the when branches below smart-cast list to non-null.
            val list = p.list
            // Asked entries are (seat, time in ms) pairs. An ask made 8 days before nowMs no
            // longer counts toward the cap.
            val open = openAsks(p.asked, nowMs)
            when {
                // The order matters. When nothing is loaded and no load is running, the card
                // offers the load button. A null list while loading shows the waiting text, and an
                // empty loaded list shows the message below.
                list == null && !p.loading -> {
                    Small("Partners who offer to vouch. Ask up to $MAX_ASKED at a time.")
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton("See who offers", 52.dp, act.load)
                }
                list == null -> Small("Looking: a few seconds...")
                list.isEmpty() -> Small("Only the founder offers for now. Look again later.")
                else -> {
                    // At the cap, the notice appears above the list and every Ask button is
                    // disabled.
                    if (open >= MAX_ASKED)
                        Small("You asked $MAX_ASKED people. Ask another ${ASK_FOR_MS / 86_400_000} days after a request.")
                    list.forEachIndexed { i, v ->
                        if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.surfaceVariant)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                                Text(v.nickname, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                Small("${v.region} · ${earningFor(v.days)}")
                            }
                            // The seat counts as asked only while its ask is open, so after a week
                            // its button reads "Ask" again.
                            val asked = p.asked.any { it.first == v.seat && nowMs - it.second < ASK_FOR_MS }
                            // Disabled either when this seat has an open ask or when the open-ask
                            // cap has been reached.
                            TextButton({ act.pick(v) }, enabled = !asked && open < MAX_ASKED) {
                                Text(if (asked) "Asked" else "Ask")
                            }
                        }
                    }
                }
            }
            // The error appears under whichever state the card is in, including the load button
            // state.
            p.error?.let { Spacer(Modifier.height(6.dp)); Small(it) }
        }
    }
} // PickVolunteerCard
