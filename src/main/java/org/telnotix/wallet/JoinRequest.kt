/*
 * One received join request, with sender details and receipt time in milliseconds.
 */
package org.telnotix.wallet

data class JoinRequest(val address: String, val name: String, val contact: String, val text: String, val receivedMs: Long)
