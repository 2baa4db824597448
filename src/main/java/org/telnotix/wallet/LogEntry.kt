package org.telnotix.wallet

/** One row in the log. */
data class LogEntry(
    val atMs: Long,         // epoch ms
    val kind: String,
    val text: String,       // the line shown
    val downMs: Long,
    val cause: String,
    val detail: String = "",
)
