/*
 * Immutable record of one seat's status, weights, vouchers and earnings; ageWeight defaults to
 * weight.
 */
package org.telnotix.wallet

data class SeatInfo(
    val seat: Long,
    val active: Boolean,
    val removed: Boolean,
    val weight: Int,
    val ageWeight: Int = weight,
    val vouchedBy: List<Long>,
    val joinedEpoch: Long = 0,
    val earnedUnits: Long,
    val days: Long = 0,
    val vouchInDays: Long = 0,
)
