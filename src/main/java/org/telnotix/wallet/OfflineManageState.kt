package org.telnotix.wallet

/** State of the offline manage screen. */
data class OfflineManageState(
    val chosen: Long = 0,
    val steps: List<ProgressStep> = emptyList(),
    /** Whether stopping is waiting for confirmation. */
    val confirmStop: Boolean = false,
)
