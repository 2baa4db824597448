package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream

/**
 * Copies the app into the cache to be shared and returns it with its version
 * and SHA-256, or null on any failure. The app published through Admin is
 * preferred; otherwise the installed APK is used under version "1.56".
 */
internal suspend fun WalletViewModel.appFile(): AppFile? = withContext(Dispatchers.IO) {
    runCatching {
        val (src, version) = Admin.publishedApp(app)
            ?: (File(app.applicationInfo.sourceDir) to BuildConfig.VERSION_NAME)
        // The result of mkdirs is ignored; a missing folder makes copyTo fail and the result null.
        val dir = File(app.cacheDir, "share").apply { mkdirs() }
        val out = File(dir, appFileName(version))
        src.copyTo(out, overwrite = true)
        // Hashes the copy, so the digest matches the file actually shared.
        FileInputStream(out).use { AppFile(out, version, sha256Hex(it)) }
    }.getOrNull()
}
