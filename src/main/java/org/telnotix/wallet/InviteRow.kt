package org.telnotix.wallet

/** One line of a code screen. */
data class InviteRow(
    val mark: String,
    val number: Int,
    val state: String,
    val word: String,
    val good: Boolean?,
    val title: String? = null,
    val amount: String? = null,
    val lines: List<String> = emptyList(),
    val progress: Float? = null,
    val shown: String? = null,
    val code: MyCode? = null,
)
