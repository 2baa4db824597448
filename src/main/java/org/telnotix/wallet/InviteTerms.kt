/*
 * Multiplies per-day guest and host amounts by days; the defaults give guestTotal 6,000,000 and
 * shared 9,000,000.
 */
package org.telnotix.wallet

data class InviteTerms(val aDayGuest: Long = 200_000, val aDayHost: Long = 100_000, val days: Int = 30) {
    val guestTotal: Long get() = aDayGuest * days
    val shared: Long get() = (aDayGuest + aDayHost) * days
}
