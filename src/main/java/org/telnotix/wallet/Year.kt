/*
 * Holds one year's figures: seats, supply, new coins, fees and burned amount.
 */
package org.telnotix.wallet

data class Year(val year: Int, val seats: Int, val supply: Double, val newCoins: Double, val fees: Double, val burned: Double)
