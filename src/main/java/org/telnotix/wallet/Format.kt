package org.telnotix.wallet

import android.content.ClipData
import android.content.ClipDescription
import android.os.PersistableBundle
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import org.telnotix.PlataWallet
import org.telnotix.UNITS_PER_PHONE

private const val ADDRESS_CHARS = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
const val ADDRESS_LENGTH = 64

/** An address anywhere in text, in any letter case. Screens only the shape; the checksum still decides. */
private val ADDRESS_IN_TEXT = Regex("plata1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{58}", RegexOption.IGNORE_CASE)
private val AMOUNT_IN_LINK = Regex("amount=([0-9][0-9,]*(?:\\.[0-9]+)?)")
private val AMOUNT_IN_WORDS = Regex("([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*PLATA\\b")

/** Units to a PLATA display string; one PLATA is 1,000,000 units. */
fun formatPhone(units: Long): String = "%,d.%06d".format(Locale.US, units / UNITS_PER_PHONE, units % UNITS_PER_PHONE)

/** Units to a PLATA number with the trailing zeros of the fraction dropped: 1.60 stays 1.6. */
fun formatPhoneExact(units: Long): String {
    val frac = (units % UNITS_PER_PHONE).toString().padStart(6, '0').trimEnd('0')
    return "%,d".format(Locale.US, units / UNITS_PER_PHONE) + if (frac.isEmpty()) "" else ".$frac"
}

/** A hand-typed amount in plain form ("10000", "10000.5"), or null if its shape is off.
    Spaces and apostrophes are dropped. With both separators the last one is the decimal
    point; a lone comma reads as a decimal point unless it could also be a thousand
    ("1,000"), which is refused. */
fun plainAmount(text: String): String? {
    // A leading group of one to three digits, then groups of exactly three.
    fun grouped(s: String, separator: Char): Boolean {
        val parts = s.split(separator)
        return parts.first().length in 1..3 && parts.drop(1).all { it.length == 3 }
    }

    val compact = text.filterNot { it.isWhitespace() || it == '\u00a0' || it == '\u202f' || it == '\'' }
    if (compact.isEmpty() || compact.any { !(it.isDigit() || it == ',' || it == '.') }) return null
    val commas = compact.count { it == ',' }
    val dots = compact.count { it == '.' }
    if (commas == 0 && dots <= 1) return compact
    if (commas > 0 && dots > 0) {
        val decimal = if (compact.lastIndexOf('.') > compact.lastIndexOf(',')) '.' else ','
        val group = if (decimal == '.') ',' else '.'
        if (compact.count { it == decimal } != 1) return null
        val (units, frac) = compact.split(decimal)
        if (!grouped(units, group)) return null
        return units.replace(group.toString(), "") + "." + frac
    }
    if (commas == 1) {
        val (units, frac) = compact.split(',')
        // A three-digit group after a non-zero leading group could be a thousand or one.
        if (frac.length != 3 || units.trimStart('0').isEmpty()) return "$units.$frac"
        return null
    }
    if (dots == 0) return if (grouped(compact, ',')) compact.replace(",", "") else null
    return if (grouped(compact, '.')) compact.replace(".", "") else null
}

/** Why a hand-typed amount cannot be used, or null when it can. Blank says nothing here,
    that is an empty field. */
fun amountProblem(text: String, decimals: Int = 6): String? {
    if (text.isBlank()) return null
    if (plainAmount(text) == null) {
        if (Regex("\\s*[0-9]+,[0-9]{3}\\s*").matches(text))
            return "A thousand or one? Write " + text.trim().replace(",", "") + " or " +
                text.trim().replace(",", ".") + "."
        return "Not an amount."
    }
    if (plainAmount(text)!!.substringAfter('.', "").length > decimals)
        return "At most $decimals decimals."
    return null
}

/** What to show beneath an amount field: why the amount is unusable, or what it reads as. */
fun amountLine(text: String, unit: String): String? =
    amountProblem(text) ?: amountRead(text, unit)

/** What a typed amount reads as, in the unit of the field; null when it reads as written
    or is not an amount. */
fun amountRead(text: String, unit: String): String? {
    val base = plainAmount(text) ?: return null
    val written = text.trim()
    return if (base == written) null else "= ${base.trimEnd(*charArrayOf())} $unit"
}

/** Units of a typed PLATA amount, or null if it is not a usable positive amount. */
fun parsePhone(text: String): Long? {
    val plain = plainAmount(text) ?: return null
    if (plain.isEmpty() || !Regex("[0-9]+\\.?[0-9]*|\\.[0-9]+").matches(plain)) return null
    val units = BigDecimal(plain).multiply(BigDecimal(UNITS_PER_PHONE)).setScale(0, RoundingMode.DOWN).toLong()
    return units.takeIf { it > 0 }
}

/** An address as humans read it: four-character groups. */
fun groupedAddress(addr: String): String = addr.chunked(4).joinToString(" ")

/** Shortened for places with little room: first six and last four characters. */
fun shortAddress(addr: String): String =
    if (addr.length > 12) addr.take(6) + "..." + addr.takeLast(4) else addr

/** A `plata:` link for the address, with the amount when there is one. */
fun paymentRequest(address: String, units: Long?): String {
    val amount = units?.takeIf { it > 0 }
        ?.let { "?amount=${formatPhoneExact(it).replace(",", "")}" } ?: ""
    return "plata:$address$amount"
}

/** Why text is not an address, as for a human, or null when it is (or is empty). */
fun addressProblem(text: String): String? {
    val t = text.trim()
    if (t.isEmpty()) return null
    if (PlataWallet.isAddress(t)) return null
    val s = t.lowercase()
    if (t.any { it.isWhitespace() })
        return "Contains a space or line break. Copy it again in one piece."
    if (!s.startsWith("plata1"))
        return "An address starts with plata1, not \"${t.take(6)}\"."
    if (s.length < ADDRESS_LENGTH) return "Too short: ${s.length} of 64 characters. Copy it again."
    if (s.length > ADDRESS_LENGTH) return "Too long: ${s.length} of 64 characters. Copy it again."
    val bad = s.drop(6).firstOrNull { it !in ADDRESS_CHARS }
    if (bad != null) return "Contains \"$bad\", which no address has."
    // every character is allowed, so the checksum itself said no
    return "A character is wrong (the check does not match). Scan or copy it again."
}

/** Reduce scanned or pasted text to an address and, when the sender fixed one, an amount.
    A `plata:` link gives both; otherwise a request found in the text, or else the text
    itself as a bare address. */
fun parsePaymentRequest(text: String): Pair<String, String?> {
    val t = text.filterNot { it.isWhitespace() }
    if (!t.startsWith("plata:", ignoreCase = true))
        return findPaymentRequest(text) ?: (t to null)   // a request may be inside a message; else: bare address
    val rest = t.substring("plata:".length).removePrefix("//")
    val address = rest.substringBefore('?')
    val query = rest.substringAfter('?', "")
    val amount = query.split(*charArrayOf()).firstOrNull { it.startsWith("amount=") }
        ?.removePrefix("amount=")?.takeIf { parsePhone(it) != null }
    return address to amount
}

/** Find one payment request inside plain text. Null when the text holds no address or more
    than one; the amount is null unless exactly one can be read. */
fun findPaymentRequest(text: String): Pair<String, String?>? {
    val addresses = ADDRESS_IN_TEXT.findAll(text).map { it.value.lowercase() }.toSet()
    val address = addresses.singleOrNull() ?: return null
    // an amount in a link comes first
    val glued = AMOUNT_IN_LINK.find(text)?.groupValues?.get(1)?.let(::readSentAmount)
    // otherwise an amount written as "... PLATA", if only one reading is found
    val spoken = AMOUNT_IN_WORDS.findAll(text).map { readSentAmount(it.groupValues[1]) }.toSet().singleOrNull()
    val amount = glued ?: spoken
    return address to amount
}

/** One reading of an amount the sender wrote, or null when it is not a usable one. */
private fun readSentAmount(s: String): String? {
    val clean = if (s.matches(Regex("[0-9]{1,3}(,[0-9]{3})+(\\.[0-9]+)?"))) s.replace(",", "")
                else plainAmount(s)
    return clean?.takeIf { parsePhone(it) != null }
}

/** The message a request is shared as: a sentence with the amount, if any, then the address. */
fun requestMessage(address: String, units: Long?): String {
    val amount = units?.takeIf { it > 0 }?.let { formatPhoneExact(it) }
    return if (amount != null)
        "Please pay me $amount PLATA.\n\nCopy this message, then open Plata to pay.\n\n$address"
    else "My Plata address.\n\nCopy this message, then open Plata to pay.\n\n$address"
}

/** A plain-text clip marked sensitive, so compliant apps hide its preview. */
fun privateClip(label: String, text: String) = ClipData.newPlainText(label, text).apply {
    description.extras = PersistableBundle().apply {
        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
    }
}

/** The same as [plainAmount], called on the typed text. */
@JvmName("plainAmountOf")
fun String.plainAmount(): String? = plainAmount(this)

/** The same as [amountProblem], called on the typed text. */
@JvmName("amountProblemOf")
fun String.amountProblem(): String? = amountProblem(this)

/** The same as [amountLine], called on the typed text. */
@JvmName("amountLineOf")
fun String.amountLine(unit: String): String? = amountLine(this, unit)

/** The same as [parsePhone], called on the typed text. */
@JvmName("parsePhoneOf")
fun String.parsePhone(): Long? = parsePhone(this)

/** The same as [org.telnotix.plainNetworkReason], called on the raw reason. */
fun String.plainNetworkReason(): String = org.telnotix.plainNetworkReason(this)

/** The same as [compactUnits], called on the units. */
fun Long.compactUnits(): String = compactUnits(this)

/** The same as [parseJoinRequests], called on the reply. */
fun String.parseJoinRequests(): List<JoinRequest> = parseJoinRequests(this)

/** Units as a PLATA display string, the same as [formatPhone]. */
fun formatPlata(units: Long): String = formatPhone(units)

/** How long ago [atMs] was, in the words of [agoText]. */
fun agoString(atMs: Long): String = agoText(System.currentTimeMillis() - atMs)

/** A balance as shown large: the whole PLATA in the text colour, the point and the
    fraction in [muted]. */
fun balanceText(units: Long, muted: Color): AnnotatedString {
    val text = formatPhone(units)
    val point = text.indexOf('.')
    return buildAnnotatedString {
        if (point < 0) append(text)
        else {
            append(text.substring(0, point))
            withStyle(SpanStyle(color = muted)) { append(text.substring(point)) }
        }
    }
}

/** The same as [balanceText], called on the units. */
@JvmName("balanceTextOf")
fun Long.balanceText(muted: Color): AnnotatedString = balanceText(this, muted)

/** Type size for a balance string: 48 sp, smaller as the string grows, so it stays on one line. */
fun balanceSize(text: String): TextUnit = when {
    text.length <= 9 -> 48.sp
    text.length <= 12 -> 40.sp
    text.length <= 15 -> 32.sp
    else -> 26.sp
}

/** The same as [balanceSize], called on the balance string. */
@JvmName("balanceSizeOf")
fun String.balanceSize(): TextUnit = balanceSize(this)

/** The word for an earning box and whether it is good news: true good, false bad, null
    neither. A blocked background speaks before the box, as in [earningWhy]. */
fun boxWord(box: PartnerBox, backgroundBlocked: Boolean): Pair<String, Boolean?> {
    if (backgroundBlocked) return "At risk" to false
    return when (box) {
        PartnerBox.Earning -> "Earning" to true
        PartnerBox.WaitingForTurn -> "Waiting for its turn" to true
        PartnerBox.WaitingToJoin -> "Waiting to join" to null
        PartnerBox.Offline -> "Stopped" to false
        PartnerBox.Off -> "Off" to null
        PartnerBox.Paused -> "Paused" to false
        PartnerBox.Elsewhere -> "On another phone" to null
        PartnerBox.Reconnecting -> "Reconnecting" to false
        PartnerBox.NotHeard -> "Not heard" to false
        PartnerBox.Behind -> "Catching up" to false
        PartnerBox.NoInternet -> "No internet" to false
        PartnerBox.Starting -> "Starting" to null
        PartnerBox.Connecting -> "Connecting" to null
        PartnerBox.Syncing -> "Syncing" to null
    }
}

/** The home status mark's label and whether it is good news: true good, false bad, null not
    known yet. */
fun homeStatus(state: HomeState): Pair<String, Boolean?> = when {
    !state.internet -> "No internet" to false
    !state.tried -> "Connecting" to null
    !state.online -> "Offline" to false
    state.backgroundBlocked -> "Background blocked" to false
    else -> "Online" to true
}
