package org.telnotix.wallet

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.telnotix.PlataWallet

/** Parsed swap locks, sorted by deadline; outgoing when sent from [me]. */
fun parseLocks(json: String, me: String): List<SwapLock> {
    // The response must contain a locks array. A missing id, from, amount or deadline_ms throws.
    val rows = JSONObject(json).getJSONArray("locks").objects()
    return rows.map { row ->
        SwapLock(
            id = row.getString("id"),
            out = row.getString("from") == me,
            amountUnits = row.getLong("amount"),
            deadlineMs = row.getLong("deadline_ms"),
        )
    }
        .sortedBy { it.deadlineMs }
}

// ── Response parsing ─────────────────────────────────

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/** Network summary. */
fun parseNetwork(json: String): NetworkInfo {
    val o = JSONObject(json)
    // Arguments are positional, so this order must match the NetworkInfo constructor. Absent
    // optional counts read as 0, an absent last cycle as null and absent partner payments as none.
    return NetworkInfo(
        o.getLong("latest"),
        o.getLong("epoch"),
        o.getInt("seats"),
        o.getInt("committee"),
        o.getLong("supply"),
        o.getLong("block_ms"),
        o.getLong("finality_ms"),
        o.optLong("minted"),
        o.optLong("burned"),
        o.optLong("payments"),
        o.optLong("accounts"),
        o.optJSONObject("last_cycle")?.let { LastCycle(it.getLong("payment"), it.getJSONArray("payments").objects().map { p -> p.toPaymentRow() }) },
        o.optLong("partner_share"),
        o.optJSONArray("partner_recent")?.objects()?.map { it.toPaymentRow() } ?: emptyList(),
        o.optLong("cycle"),
    )
}

/**
 * Positional arguments: this order must match BlockRow.
 */
private fun JSONObject.toBlockRow() = BlockRow(
    getLong("height"), getLong("epoch"), getLong("proposer"),
    getInt("payments"), getLong("fees"), getString("hash"),
)

/**
 * An absent payout reads as false.
 */
private fun JSONObject.toPaymentRow() = PaymentRow(
    getLong("height"), getString("from"), getString("to"),
    getLong("amount"), getLong("fee"), payout = optBoolean("payout"),
)

fun parseBlocks(json: String): List<BlockRow> =
    JSONObject(json).getJSONArray("blocks").objects().map { it.toBlockRow() }

/** A block with its payments; the block is null when the response has none. */
fun parseBlock(json: String): BlockDetail {
    val o = JSONObject(json)
    return BlockDetail(
        block = o.optJSONObject("block")?.toBlockRow(),
        payments = o.getJSONArray("payments").objects().map { it.toPaymentRow() },
    )
}

fun parseAddress(json: String): AddressDetail {
    val o = JSONObject(json)
    // An absent seat gives null. When a seat is present, vouched_by, active, removed, weight and
    // earned must all be there.
    val seat = o.optJSONObject("seat")?.let { s ->
        val vouches = s.getJSONArray("vouched_by")
        SeatInfo(
            seat = s.getLong("seat"),
            active = s.getBoolean("active"),
            removed = s.getBoolean("removed"),
            weight = s.getInt("weight"),
            // Falls back to weight when age_weight is absent.
            ageWeight = s.optInt("age_weight", s.getInt("weight")),
            vouchedBy = (0 until vouches.length()).map { vouches.getLong(it) },
            joinedEpoch = s.optLong("joined_epoch"),
            earnedUnits = s.getLong("earned"),
            days = s.optLong("days"),
            vouchInDays = s.optLong("vouch_in_days"),
        )
    }
    // asking is null when the key is absent or holds JSON null.
    return AddressDetail(
        address = o.getString("address"),
        balanceUnits = o.getLong("balance"),
        seat = seat,
        asking = if (o.isNull("asking")) null else o.getInt("asking"),
        payments = o.getJSONArray("history").objects().map { it.toPaymentRow() },
    )
}

/**
 * History rows as payment rows: `from`/`to` are set from `other` and
 * `direction`, with [me] on the side given by the direction.
 */
fun parseHistory(json: String, me: String): List<PaymentRow> =
    JSONArray(json).objects().map { row ->
        val out = row.getString("direction") == "out"
        // Any direction other than "out" is treated as incoming, with me as the receiver.
        PaymentRow(
            height = row.getLong("height"),
            from = if (out) me else row.getString("other"),
            to = if (out) row.getString("other") else me,
            amountUnits = row.getLong("amount"),
            feeUnits = row.getLong("fee"),
            direction = row.getString("direction"),
            payout = row.optBoolean("payout"),
            atMs = row.optLong("at_ms"),
        )
    }

/** Display formatting via [Locale.US]: thousands separators + decimal point. */
fun formatCount(n: Long): String = String.format(Locale.US, "%,d", n)

/** `"3.2 s"`, or `"..."` when [ms] is not positive. */
fun formatSeconds(ms: Long): String =
    if (ms <= 0) "..." else String.format(Locale.US, "%.1f s", ms / 1000.0)

fun searchTarget(text: String): SearchTarget {
    val trimmed = text.trim()
    // Example: "#1,234" gives Block(1234). A negative number is not a block and falls through to
    // the address check.
    trimmed.removePrefix("#").replace(",", "").toLongOrNull()?.let {
        if (it >= 0) return SearchTarget.Block(it)
    }
    return if (PlataWallet.isAddress(text)) SearchTarget.Address(trimmed)
    else SearchTarget.Invalid
}
