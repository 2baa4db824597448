package org.telnotix.wallet

import android.content.Context
import android.content.SharedPreferences
import org.telnotix.AppRelease

/**
 * Keeps a release's notes across its own install, to show them once on the
 * first run of that release.
 */
object WhatsNew {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("updates", Context.MODE_PRIVATE)

    /**
     * Replaces any earlier stored release and clears shown.
     */
    fun remember(c: Context, r: AppRelease) {
        prefs(c).edit()
            .putInt("code", r.versionCode).putString("name", r.versionName)
            .putString("notes", r.notes.joinToString("\n")).putBoolean("shown", false).apply()
    }

    /** The notes once, and only for the release that just ran for the first time. */
    fun take(c: Context, runningCode: Int): AppRelease? {
        val p = prefs(c)
        // With nothing stored, code reads -1 and shown reads true, so this returns null.
        if (p.getInt("code", -1) != runningCode || p.getBoolean("shown", true)) return null
        p.edit().putBoolean("shown", true).apply()
        // A note containing a newline comes back as several notes; blank ones are dropped.
        val notes = p.getString("notes", "")!!.split("\n").filter { it.isNotBlank() }
        return AppRelease(runningCode, p.getString("name", "") ?: "", notes, 0L)
    }
}
