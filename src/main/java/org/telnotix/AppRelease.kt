package org.telnotix

/**
 * A published app release: its version code and name, the release notes and the download size in bytes.
 */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val notes: List<String>,
    val sizeBytes: Long,
)
