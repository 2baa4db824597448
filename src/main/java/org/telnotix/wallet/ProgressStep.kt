/*
 * Immutable step record: title, optional detail, StepState and optional time text.
 */
package org.telnotix.wallet

data class ProgressStep(
    val title: String,
    val detail: String?,
    val state: StepState,
    val time: String? = null,
)
