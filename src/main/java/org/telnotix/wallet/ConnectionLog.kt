package org.telnotix.wallet

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * reachUp and torUp are nullable, giving three states: true, false or null.
 */
data class ConnectionLog(
 val entries: List<LogEntry>,
 val reachUp: Boolean?, val reachForMs: Long,
 val torUp: Boolean?, val torForMs: Long,
 val outages: Int, val longestMs: Long,
 val totalMs: Long, val byCause: List<Pair<String, Long>>,
)

/*
 * Reading the wallet's connection log in the words the home screen uses: what is standing
 * now, a summary of the last 24 hours, each entry, and a report a person can copy. Pure
 * functions, so the same text comes out wherever it is asked.
 */

fun parseConnectionLog(json: String): ConnectionLog? = try {
    // Any malformed input, including a missing "entries" array or a "by" pair of the wrong shape,
    // gives null for the whole log rather than part of it.
    val root = JSONObject(json)
    val entries = root.getJSONArray("entries")
    // A missing "day" object reads as an empty one, so outages and all day totals become zero.
    val day = root.optJSONObject("day") ?: JSONObject()
    val by = day.optJSONArray("by")
    // An absent "reach" or "tor" leaves its up flag null, which the wording treats as never asked,
    // with a duration of zero.
    val reach = root.optJSONObject("reach")
    val tor = root.optJSONObject("tor")
    ConnectionLog(
        entries = List(entries.length()) {
            val e = entries.getJSONObject(it)
            LogEntry(
                atMs = e.optLong("at_ms"),
                kind = e.optString("kind"),
                text = e.optString("text"),
                downMs = e.optLong("down_ms"),
                cause = e.optString("cause"),
                detail = e.optString("detail"),
            )
        },
        reachUp = reach?.optBoolean("up"),
        reachForMs = reach?.optLong("for_ms") ?: 0L,
        torUp = tor?.optBoolean("up"),
        torForMs = tor?.optLong("for_ms") ?: 0L,
        outages = day.optInt("outages"),
        longestMs = day.optLong("longest_ms"),
        totalMs = day.optLong("total_ms"),
        byCause = List(by?.length() ?: 0) { i ->
            val pair = by!!.getJSONArray(i)
            // Each "by" element is a two-item array of cause and milliseconds; the first pair is
            // the one named as the main cause of the day.
            pair.getString(0) to pair.getLong(1)
        },
    )
} catch (e: Exception) {
    null
}

/** How long, in the plain words the home screen uses. */
fun plainDuration(ms: Long): String = when {
    // Under 90 s the seconds are shown as they are: 89000 gives "89 s". Negative input gives
    // negative seconds, so callers clamp first.
    ms / 1000 < 90 -> "${ms / 1000} s"
    // Rounds to the nearest minute: 90 s gives "2 min", 5399 s gives "90 min". From 5400 s the
    // minutes are cut, not rounded: "1 h 30 min".
    ms / 1000 < 5400 -> "${(ms / 1000 + 30) / 60} min"
    else -> "${(ms / 1000) / 3600} h ${((ms / 1000) % 3600) / 60} min"
}

/**
 * No internet outranks whatever the log says. A founder's phone gets a null marker, neither good
 * nor bad.
 */
fun connectionNow(log: ConnectionLog, internet: Boolean = true, founder: Boolean = false): Pair<String, Boolean?> {
    return if (internet) walletNow(log)
    else if (founder) "No internet: only this phone's partners answer" to null
    else "No internet on this phone" to false
}

/**
 * No box means no Earning row at all.
 */
fun earningRow(state: HomeState, nowMs: Long, founder: Boolean = false): Pair<String, Boolean?>? {
    val box = state.earning ?: return null
    val (word, worked) = boxWord(box, state.backgroundBlocked)
    val why = earningWhy(box, state.earningSince, state.backgroundBlocked, nowMs, founder, state.earnLine)
    return (if (why != null) "$word: $why" else word) to worked
}

/** The cause half of an Earning line, already worded the way the persistent notice uses. */
fun earningWhy(box: PartnerBox, since: Long?, backgroundBlocked: Boolean, nowMs: Long, founder: Boolean = false, earnLine: String = ""): String? {
    // Clamped at zero so a start time later than now reads "0 s" instead of a negative duration.
    val ago = since?.let { plainDuration((nowMs - it).coerceAtLeast(0)) }
    // a blocked background speaks before whatever the box says
    if (backgroundBlocked) return "Android may pause Plata in the background. Tap the box to allow it"
    return when (box) {
        PartnerBox.Off -> "turned off in Earn"
        PartnerBox.NoInternet -> if (founder) "no internet on this phone. Your partners go on here alone; other phones catch up once it is back" else "no internet on this phone. It earns again once back online"
        PartnerBox.Elsewhere -> "this wallet's partner runs on another phone"
        // Strips the service's own prefix so the line does not read "Paused: Paused: ...".
        PartnerBox.Paused -> if (earnLine.startsWith("Paused: ")) earnLine.removePrefix("Paused: ") else "paused by the phone"
        PartnerBox.Offline -> if (ago != null) "the partner on this phone stopped $ago ago" else "the partner on this phone has not started"
        PartnerBox.NotHeard -> "it follows the network, but its votes do not arrive yet"
        PartnerBox.Earning -> "the network counts its votes"
        PartnerBox.Syncing -> "getting the blocks it missed while it was off" + if (ago != null) ", $ago since its start" else ""
        PartnerBox.Connecting -> "opening its private connection to the network" + if (ago != null) ", $ago since its start" else ""
        PartnerBox.Starting -> "the partner on this phone is starting" + if (ago != null) ", $ago" else ""
        PartnerBox.WaitingForTurn -> "on the network, not on this period's committee yet"
        PartnerBox.Behind -> (if (ago != null) "no final block for $ago" else "no final block lately") + ", asking the others for what it missed"
        PartnerBox.Reconnecting -> "hears nothing from the network" + if (ago != null) ", last final block $ago ago" else ""
        // No cause here; callers then show the box word alone.
        PartnerBox.WaitingToJoin -> null
    }
}

/** The text of the persistent notice: the box word and its cause, in the same words as
 *  the home screen. */
fun earningNotice(box: PartnerBox, since: Long?, backgroundBlocked: Boolean, serviceLine: String, nowMs: Long): String {
    val word = boxWord(box, backgroundBlocked).first
    // The notice always uses the non-founder wording, with the service line standing in for the
    // earn line.
    val why = earningWhy(box, since, backgroundBlocked, nowMs, false, serviceLine)
    return if (why != null) "$word: $why" else word
}

/** Which part of the wallet an entry is about, read off its kind. */
fun entrySubject(e: LogEntry): String = when (e.kind) {
    "reach" -> "Payments"; "tor" -> "Connection"; "phone" -> "Phone"; "blocks" -> "Earning"; else -> ""
}

/** The payments half as the words the screen uses. */
private fun walletNow(log: ConnectionLog): Pair<String, Boolean?> =
    when (log.reachUp) {
        true -> "Network answering for ${plainDuration(log.reachForMs)}" to true
        false -> "No answer for ${plainDuration(log.reachForMs)}" to false
        null -> "Not asked the network yet" to null
    }

/** The past day as one sentence: how often and how long the network was missing, and
 *  the biggest cause. */
fun connectionDay(log: ConnectionLog): String {
    // Zero outages returns early, whatever the totals say.
    if (log.outages == 0) return "Last 24 hours: no time without the network."
    val times = if (log.outages == 1) "once" else "${log.outages} times"
    val mostly = log.byCause.firstOrNull()?.let { (cause, ms) -> " Mostly: $cause (${plainDuration(ms)})." } ?: ""
    return "Last 24 hours: without the network $times, ${plainDuration(log.totalMs)} in all, longest ${plainDuration(log.longestMs)}.$mostly"
}

/** Whether an entry was good news, for the table's marker. */
fun entryGood(e: LogEntry): Boolean? {
    val t = e.text
    // Bad news is tested before good, so a text matching both counts as bad. Anything unmatched
    // gets no marker.
    if (t.startsWith("Network not reached") || t.startsWith("Private connection lost")
        || t.startsWith("The phone stopped") || t.startsWith("No new final block") || t.startsWith("No final block")
        || t.contains("did not answer") || t.startsWith("This phone has no internet")) return false
    if (t.startsWith("Network answers") || t.startsWith("Private connection ready")
        || t.startsWith("Final blocks again") || t.contains("answers others")
        || t.startsWith("This phone has internet again")) return true
    return null
}

/** The time an entry happened, short enough for the picture. */
fun entryTime(e: LogEntry): String =
    SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(e.atMs))

/**
 * Locale.US keeps digits and month names the same whatever the phone's language; the time zone is
 * the phone's.
 */
private fun stamp(ms: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.US).format(Date(ms))

/** The report a person copies: what stands now, the past day, and every entry, newest
 *  first. */
fun connectionReport(log: ConnectionLog, version: String, earning: String? = null, internet: Boolean = true): String = buildString {
    appendLine("CONNECTION LOG, Plata $version")
    if (earning != null) appendLine("Earning: $earning.")
    // The report always uses the non-founder wording.
    appendLine("Payments: ${connectionNow(log, internet, false).first}. ${
        when (log.torUp) { true -> "Private connection ready for ${plainDuration(log.torForMs)}."; false -> "Private connection not ready for ${plainDuration(log.torForMs)}."; null -> "Private connection not used." }}")
    appendLine(connectionDay(log))
    log.byCause.forEach { (cause, ms) -> appendLine("  $cause: ${plainDuration(ms)}") }
    appendLine("Newest first:")
    // the date too, this is the report a person copies and keeps
    log.entries.asReversed().forEach {
        val whose = entrySubject(it)
        // Entries of an unknown kind get no subject prefix.
        val who = if (whose.isEmpty()) "" else "$whose: "
        val why = if (it.detail.isEmpty()) "" else " (${it.detail})"
        append(stamp(it.atMs, "dd MMM HH:mm:ss")).append(" ").append(who).append(it.text).appendLine(why)
    }
}
