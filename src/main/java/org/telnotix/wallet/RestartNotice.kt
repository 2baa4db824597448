/*
 * Two notice values; declaration order fixes each ordinal.
 */
package org.telnotix.wallet

enum class RestartNotice { Again, KeepsClosing }
