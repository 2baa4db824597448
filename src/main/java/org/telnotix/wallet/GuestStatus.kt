/*
 * Immutable guest status record whose equality compares all six fields; only hostSeat and gift may
 * be null.
 */
package org.telnotix.wallet

data class GuestStatus(
    val state: String,
    val hostSeat: Long?,
    val gift: Boolean?,
    val day: Int,
    val days: String,
    val units: Long,
)
