/*
 * Exposes parseAddress as a function value that maps a string to a nullable AddressDetail.
 */
package org.telnotix.wallet

val openAddressParser: (String) -> AddressDetail? = ::parseAddress
