/*
 * Reads the last network error, giving null if that read throws.
 */
package org.telnotix.wallet

import org.telnotix.lastNetworkError

fun lastNetworkErrorOrNull(): String? =
    runCatching { lastNetworkError() }.getOrNull()
