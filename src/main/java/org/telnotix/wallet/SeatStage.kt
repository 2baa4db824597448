/*
 * Sealed set of seat stages, so a when can match exhaustively; Waiting pairs vouches with needed.
 */
package org.telnotix.wallet

sealed class SeatStage {
    object Unknown : SeatStage()
    object NotAsked : SeatStage()
    data class Waiting(val vouches: Int, val needed: Int) : SeatStage()
    data class Seated(val seat: Long) : SeatStage()
    data class SeatedElsewhere(val seat: Long) : SeatStage()
}
