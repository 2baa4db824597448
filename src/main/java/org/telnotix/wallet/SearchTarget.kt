/*
 * Closed set of search results: an address, a block height, or Invalid.
 */
package org.telnotix.wallet

sealed class SearchTarget {
    data class Address(val address: String) : SearchTarget()
    data class Block(val height: Long) : SearchTarget()
    object Invalid : SearchTarget()
}
