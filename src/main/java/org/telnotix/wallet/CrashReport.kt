package org.telnotix.wallet

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.telnotix.PlataConnectionLog
import org.telnotix.reportCoreCrashesTo

/**
 * Keeps the last thing that went wrong on the phone. A crash in the app is caught by the
 * default handler, a crash in the core by the hook the core offers; both write into the
 * same file, the file [last] reads.
 */
object CrashReport {
    /** A readable place no permission is asked for. */
    fun file(c: Context) = File(c.filesDir, "last-crash.txt")

    /** Once: write both crash paths into the file, and keep the connection log on disk. */
    @Synchronized
    fun install(c: Context) {
        // The application context outlives any screen, so the handler can keep it.
        val ctx = c.applicationContext
        val f = file(ctx)
        // Checked under the lock so a second call cannot chain the handler onto itself and write
        // each crash twice.
        if (installed) return
        installed = true
        // The earlier handler is still called afterwards, so the system's usual crash handling
        // goes on.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val stack = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
                f.appendText("app crash in thread ${thread.name}, version ${BuildConfig.VERSION_NAME}:\n$stack\n")
            } catch (_: Throwable) {}
            previous?.uncaughtException(thread, error)
        }
        try {
            // A core that fails to load is only noted, so the connection log below is still kept.
            reportCoreCrashesTo(f.path)
        } catch (e: Throwable) {
            // the core did not load: note it and go on
            try { f.appendText("the core could not be loaded, version ${BuildConfig.VERSION_NAME}: $e\n") } catch (_: Throwable) {}
        }
        PlataConnectionLog.keepIn(File(ctx.filesDir, "connection-log.jsonl").path)
    }

    /** The last report, newest entries at the end, or null when nothing ever went wrong. */
    fun last(c: Context): String? {
        val f = file(c)
        if (!f.exists()) return null
        val text = f.readText().trim()
        if (text.isEmpty()) return null
        // Over 4000 characters, only the last 4000 are kept, marked with a leading "...".
        return if (text.length > 4000) "...\n" + text.takeLast(4000) else text
    }

    fun clear(c: Context) {
        file(c).delete()
    }

    private var installed = false
}
