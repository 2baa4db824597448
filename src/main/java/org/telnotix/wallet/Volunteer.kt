/*
 * Holds one volunteer row: seat, nickname, region and a day count.
 */
package org.telnotix.wallet

data class Volunteer(val seat: Long, val nickname: String, val region: String, val days: Long)
