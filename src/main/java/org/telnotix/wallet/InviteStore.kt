/*
 * Persists invite data in one private preferences file: the found invite and both statuses are
 * stored as JSON text and parsed again on each read, while the looked-at time and the gift flag
 * are plain values. Only found and looked_at survive an owner change made through ownedBy.
 */
package org.telnotix.wallet

import android.content.Context
import android.content.SharedPreferences

object InviteStore {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("invite", Context.MODE_PRIVATE)

    fun found(c: Context): InviteFound? = prefs(c).getString("found", null)?.let(::parseInviteFound)
    fun saveFound(c: Context, f: InviteFound?) {
        // Passing null removes the key, so found returns null afterwards.
        prefs(c).edit().apply { if (f == null) remove("found") else putString("found", inviteFoundJson(f)) }.apply()
    }

    /** Records whose answers these are. Switching to another non-empty
     *  address clears the status, the told answer and the gift flag. */
    fun ownedBy(c: Context, address: String) {
        // An empty address or the same owner leaves everything untouched, so repeated calls cost
        // no writes.
        if (address.isEmpty() || prefs(c).getString("owner", null) == address) return
        prefs(c).edit().remove("status").remove("told").remove("gift_hidden").putString("owner", address).apply()
    }
    fun hasOwner(c: Context): Boolean = prefs(c).getString("owner", null) != null

    fun status(c: Context): InviteStatus? = prefs(c).getString("status", null)?.let(::parseInviteStatus)
    fun saveStatus(c: Context, json: String) { prefs(c).edit().putString("status", json).apply() }

    /** The answer the invitee has already been told. */
    fun told(c: Context): InviteStatus? = prefs(c).getString("told", null)?.let(::parseInviteStatus)
    fun saveTold(c: Context, json: String) { prefs(c).edit().putString("told", json).apply() }

    /**
     * Returns 0 when nothing has been saved yet.
     */
    fun lookedAt(c: Context): Long = prefs(c).getLong("looked_at", 0)
    fun saveLookedAt(c: Context, at: Long) { prefs(c).edit().putLong("looked_at", at).apply() }

    fun giftHidden(c: Context): Boolean = prefs(c).getBoolean("gift_hidden", false)
    fun hideGift(c: Context) { prefs(c).edit().putBoolean("gift_hidden", true).apply() }
}
