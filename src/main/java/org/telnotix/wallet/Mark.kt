/*
 * Two marks, X and Share, carrying no data of their own.
 */
package org.telnotix.wallet

enum class Mark { X, Share }
