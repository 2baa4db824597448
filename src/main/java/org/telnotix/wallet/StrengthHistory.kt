package org.telnotix.wallet

import java.io.File
import org.json.JSONArray

/**
 * A small local log of the system's strength, one [day, weight] entry per day, kept for the
 * last 60 days in one file.
 */
object StrengthHistory {
    private const val KEEP = 60
    private const val DAY_MS = 86_400_000L

    fun file(dir: File): File = File(dir, "strength.json")

    /** Days oldest first: [day, weight]. Empty when the file is missing or unreadable. */
    fun read(dir: File): List<Pair<Long, Int>> = runCatching {
        val a = JSONArray(file(dir).readText())
        (0 until a.length()).map { i ->
            val p = a.getJSONArray(i); p.getLong(0) to p.getInt(1)
        }
    }.getOrDefault(emptyList())

    /** Notes today's weight, keeps the last KEEP days, returns the whole log. */
    fun record(dir: File, weight: Int, nowMs: Long): List<Pair<Long, Int>> {
        // Whole days since the epoch in UTC, so the day turns at UTC midnight; 90,000,000 ms is
        // day 1.
        val today = nowMs / DAY_MS
        // Dropping today's old entry first makes a second record on one day replace it; sorting
        // before takeLast keeps the newest days.
        val log = (read(dir).filter { it.first != today } + (today to weight))
            .sortedBy { it.first }.takeLast(KEEP)
        // A failed write is ignored; the log is returned either way.
        runCatching {
            val a = JSONArray()
            for ((d, w) in log) a.put(JSONArray().put(d).put(w))
            file(dir).writeText(a.toString())
        }
        return log
    }
}
