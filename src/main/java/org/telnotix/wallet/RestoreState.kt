package org.telnotix.wallet

/**
 * A blank entry counts 0, and "  a  b " counts 2.
 */
data class RestoreState(
    val words: String = "",
    val restoring: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
) {
    /** word count: split on whitespace, empty pieces skipped. */
    val count: Int
        get() = words.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
}
