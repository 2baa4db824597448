package org.telnotix.wallet

/** One waypoint of the road, reached or still ahead. */
data class StrengthMark(val percent: Int, val atMs: Long, val reached: Boolean, val label: String)
