/*
 * Holds two independent flags, recorded and seated, with no defaults.
 */
package org.telnotix.wallet

data class JoinAnswer(val recorded: Boolean, val seated: Boolean)
