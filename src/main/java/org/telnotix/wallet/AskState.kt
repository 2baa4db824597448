/*
 * Holds one immutable snapshot of an ask: the entered name, contact and text, its current stage,
 * and its target.
 */
package org.telnotix.wallet

/**
 * Every field has a default, so AskState() is the blank starting state, and updates come from
 * copy().
 */
data class AskState(
    val editing: Boolean = false,
    val name: String = "",
    val contact: String = "",
    val text: String = "",
    val stage: AskStage = AskStage.Idle,
    val reason: String? = null,
    val stageMs: Long = 0L,
    val target: Volunteer? = null,
    val asked: List<Pair<Long, Long>> = emptyList(),
    val keptAtMs: Long? = null,
    val vouched: Boolean = false,
)
