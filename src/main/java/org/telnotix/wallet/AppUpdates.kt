package org.telnotix.wallet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.telnotix.AppRelease
import org.telnotix.PlataUpdates

/**
 * The wallet's own updates: staging a release in the cache and the notice
 * that names its version.
 */
object AppUpdates {
    /** Quiet checks every ten minutes. */
    const val CHECK_EVERY_MS = 10 * 60_000L

    /** A failed check retries sooner than a quiet one. */
    const val RETRY_MS = 60_000L

    private const val UPDATE_NOTIFICATION = 2
    private val busy = AtomicBoolean(false)

    val downloading: Boolean get() = busy.get()

    fun folder(c: Context): File = File(c.cacheDir, "updates").also { it.mkdirs() }

    fun file(c: Context, versionCode: Int): File =
        File(folder(c), "app-$versionCode.apk")

    private fun marker(c: Context, versionCode: Int): File =
        File(folder(c), "app-$versionCode.ready")

    /** On a network that is not billed per byte. */
    fun unmetered(c: Context): Boolean {
        val cm = c.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * The newest staged release whose apk is still here and that is newer
     * than what is running.
     */
    fun ready(c: Context, runningCode: Int): Pair<AppRelease, File>? =
        folder(c).listFiles().orEmpty()
            .filter { it.name.endsWith(".ready") }
            .mapNotNull { runCatching { readRelease(it.readText()) }.getOrNull() }
            .filter { it.versionCode > runningCode && file(c, it.versionCode).exists() }
            .maxByOrNull { it.versionCode }
            ?.let { it to file(c, it.versionCode) }

    /**
     * A copy of this release already in the seat's release/ folder, only if
     * its size matches the published one.
     */
    fun ownCopy(seatDir: File, r: AppRelease): File? {
        val f = File(seatDir, "release/app-${r.versionCode}.apk")
        // Only the length is compared. A copy with a different size is ignored and the release is
        // downloaded instead.
        return f.takeIf { it.isFile && it.length() == r.sizeBytes }
    }

    /** Whether the seat already holds a matching copy of this release. */
    fun onPhone(c: Context, r: AppRelease): Boolean =
        ownCopy(Earn.seatDir(c), r) != null

    /**
     * Stage one release: the seat's copy first, otherwise through the
     * updater. One download at a time.
     */
    fun download(c: Context, updates: PlataUpdates, r: AppRelease): PlataUpdates.Download? {
        // Only one caller stages at a time; a second caller gets null rather than a result. The
        // finally block clears the flag on every return, including the early ones.
        if (!busy.compareAndSet(false, true)) return null
        try {
            val dest = file(c, r.versionCode)
            // A marker is only ever written after its apk is complete, so marker plus apk means
            // this version is already staged.
            if (marker(c, r.versionCode).exists() && dest.exists()) return PlataUpdates.Download.Done

            ownCopy(Earn.seatDir(c), r)?.let { src ->
                // Through a temp file: ready must mean a complete file
                // under its final name, never half a copy.
                val tmp = File(folder(c), "app-${r.versionCode}.copy")
                // Any failure in copying or renaming gives false. The marker is written only after
                // the rename, so ready() never sees a half-copied apk.
                val staged = runCatching {
                    src.copyTo(tmp, overwrite = true)
                    tmp.renameTo(dest)
                }.getOrDefault(false)
                if (staged) {
                    marker(c, r.versionCode).writeText(releaseJson(r))
                    WhatsNew.remember(c, r)
                    return PlataUpdates.Download.Done
                } else tmp.delete()
            }

            // Everything left over from other versions is removed, apks and markers alike. Files
            // of this version are kept, including a leftover .copy.
            folder(c).listFiles()
                ?.filter { !it.name.startsWith("app-${r.versionCode}.") }
                ?.forEach { it.deleteRecursively() }

            // Any result other than Done is passed back without writing a marker, so the next
            // check tries again.
            val result = updates.download(r.versionCode, dest.path)
            if (result == PlataUpdates.Download.Done) {
                marker(c, r.versionCode).writeText(releaseJson(r))
                WhatsNew.remember(c, r)
            }
            return result
        } finally {
            busy.set(false)
        }
    }

    /** The notice at a phone — at most once per version and state. */
    fun notify(c: Context, r: AppRelease, ready: Boolean) {
        val prefs = c.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val key = "${r.versionCode}:$ready"
        // The key pairs version and state, for example "157:false". The same version going from
        // out to ready notifies again; a repeat of the same pair does not.
        if (prefs.getString("notified", null) == key) return
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists is allowed, so this runs on every notice.
        nm.createNotificationChannel(
            NotificationChannel("updates", "New versions", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // The immutable flag is required for pending intents on recent Android releases.
        val open = PendingIntent.getActivity(
            c, 1, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val (title, text) = notificationText(r, ready)
        // The fixed id makes each new notice replace the previous one rather than stack.
        nm.notify(
            UPDATE_NOTIFICATION,
            Notification.Builder(c, "updates")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
        prefs.edit().putString("notified", key).apply()
    }

    /**
     * Clears the update notice once the version it named is no newer than
     * this build (156).
     */
    fun clearIfInstalled(c: Context) {
        val prefs = c.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val notified = prefs.getString("notified", null) ?: return
        // The stored key is "code:ready", so "157:true" gives 157. A key that does not parse
        // clears nothing.
        val version = notified.substringBefore(':').toLongOrNull() ?: return
        if (version > BuildConfig.VERSION_CODE) return
        runCatching {
            c.getSystemService(NotificationManager::class.java)?.cancel(UPDATE_NOTIFICATION)
        }
    }

    /**
     * At 48,300,000 bytes this gives "Tap to update (48 MB).", rounded to whole megabytes.
     */
    fun notificationText(r: AppRelease, ready: Boolean): Pair<String, String> =
        if (ready) "Plata ${r.versionName} is ready" to "Tap to install it."
        else "Plata ${r.versionName} is out" to String.format(Locale.US, "Tap to update (%.0f MB).", r.sizeBytes / 1e6)

    fun releaseJson(r: AppRelease): String = JSONObject()
        .put("version_code", r.versionCode)
        .put("version_name", r.versionName)
        .put("notes", JSONArray(r.notes))
        .put("size", r.sizeBytes)
        .toString()

    /**
     * Notes may be absent and then read as empty. A missing code, name or size throws, and ready()
     * skips that marker.
     */
    fun readRelease(text: String): AppRelease {
        val j = JSONObject(text)
        val notes = j.optJSONArray("notes")
        return AppRelease(
            j.getInt("version_code"),
            j.getString("version_name"),
            (0 until (notes?.length() ?: 0)).map { notes!!.getString(it) },
            j.getLong("size"),
        )
    }

    /** An answered check waits the full interval; an unanswered one retries sooner. */
    fun nextCheck(nowMs: Long, answered: Boolean): Long =
        nowMs + if (answered) CHECK_EVERY_MS else RETRY_MS
}
