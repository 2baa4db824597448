/*
 * Stores one pending join as a JSON object in a file in the given directory. read parses it into a
 * JoinTask, turning zero timestamps and empty strings into null. write does the reverse. update
 * chains read, change and write under the object's lock, so it cannot interleave with write or
 * another update. Errors in read or write are swallowed.
 */
package org.telnotix.wallet

import java.io.File
import org.json.JSONObject

/** Keeps the pending join on the phone, in join-task.json. */
object JoinTasks {
    fun file(dir: File) = File(dir, "join-task.json")

    /**
     * Any failure, such as a missing file, bad JSON or no saved_at, yields null.
     */
    fun read(dir: File): JoinTask? = runCatching {
        val o = JSONObject(file(dir).readText())
        JoinTask(
            savedAt = o.getLong("saved_at"),
            joinSentAt = o.optLong("join_sent_at", 0).takeIf { it > 0 },
            noteSentAt = o.optLong("note_sent_at", 0).takeIf { it > 0 },
            keptAt = o.optLong("kept_at", 0).takeIf { it > 0 },
            failed = o.optString("failed").ifEmpty { null },
            acceptedTold = o.optBoolean("accepted_told"),
            invite = o.optString("invite").ifEmpty { null },
        )
    }.getOrNull()

    /** Writes to a temporary file first, then renames it over the record. */
    @Synchronized
    fun write(dir: File, t: JoinTask) {
        runCatching {
            val o = JSONObject()
                .put("saved_at", t.savedAt)
                .put("join_sent_at", t.joinSentAt ?: 0L)
                .put("note_sent_at", t.noteSentAt ?: 0L)
                .put("kept_at", t.keptAt ?: 0L)
                .put("failed", t.failed ?: "")
                .put("accepted_told", t.acceptedTold)
            // A null invite is left out, and read maps the absent key back to null.
            t.invite?.let { o.put("invite", it) }
            val tmp = File(dir, "join-task.tmp")
            tmp.writeText(o.toString())
            tmp.renameTo(file(dir))
        }
    }

    /** Updates the current record under the lock; a null change writes nothing. */
    @Synchronized
    fun update(dir: File, change: (JoinTask) -> JoinTask?): JoinTask? {
        // With no readable record, nothing is written and null is returned.
        val t = read(dir) ?: return null
        val changed = change(t) ?: return null
        write(dir, changed)
        return changed
    }

    fun clear(dir: File) {
        // After this, read returns null.
        file(dir).delete()
    }
}
