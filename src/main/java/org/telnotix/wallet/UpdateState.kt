package org.telnotix.wallet

import org.telnotix.AppRelease

/**
 * The auto-updater's state, as the screen shows it.
 */
data class UpdateState(
    val available: AppRelease? = null,
    val downloading: Boolean = false,
    val downloadedBytes: Long = 0,
    val readyPath: String? = null,
    val needsPermission: Boolean = false,
    val message: String? = null,
    val whatsNew: AppRelease? = null,
    /** The running copy differs from the published version. */
    val notGenuine: Boolean = false,
)
