package org.telnotix.wallet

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
