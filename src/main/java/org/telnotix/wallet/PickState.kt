/*
 * Immutable pick snapshot: loading flag, nullable Volunteer list, epoch, Long pairs and error.
 */
package org.telnotix.wallet

data class PickState(
    val loading: Boolean = false,
    val list: List<Volunteer>? = null,
    val epoch: Long = 0,
    val asked: List<Pair<Long, Long>> = emptyList(),
    val error: String? = null,
)
