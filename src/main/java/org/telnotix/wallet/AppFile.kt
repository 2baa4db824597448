package org.telnotix.wallet

import java.io.File

/** An app package file with its version name and SHA. */
data class AppFile(val file: File, val versionName: String, val sha: String)
