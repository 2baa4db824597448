/*
 * Exposes parseBlock as a function value that maps a string to a nullable BlockDetail.
 */
package org.telnotix.wallet

val openBlockParser: (String) -> BlockDetail? = ::parseBlock
