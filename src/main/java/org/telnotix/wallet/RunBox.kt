/*
 * Immutable triple of Long values: start, bytes and seconds.
 */
package org.telnotix.wallet

data class RunBox(val start: Long, val bytes: Long, val seconds: Long)
