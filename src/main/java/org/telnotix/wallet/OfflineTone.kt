/*
 * Lists the three tones an OfflineRow carries alongside its label and amount.
 */
package org.telnotix.wallet

enum class OfflineTone { Usable, Locked, Free }
