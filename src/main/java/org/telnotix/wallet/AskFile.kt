/*
 * Keeps the ask's typed fields, the time they were kept and the asked pairs as one JSON file in
 * the given folder, read into an AskState and written from one.
 */
package org.telnotix.wallet

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The typed name, contact and message, when it was kept, and how often we
 * asked before — kept on the phone, outside the view.
 */
object AskFile {
    fun file(dir: File) = File(dir, "join-note.json")

    /**
     * Any read or parse failure, a missing file included, gives a default AskState.
     */
    fun read(dir: File): AskState = runCatching {
        val j = JSONObject(file(dir).readText())
        // A kept time of zero or less reads back as null, matching how write stores null as 0.
        AskState(
            name = j.optString("name"),
            contact = j.optString("contact"),
            text = j.optString("text"),
            keptAtMs = j.optLong("kept_at").takeIf { it > 0 },
            asked = j.optJSONArray("asked")?.let { a ->
                (0 until a.length()).map { a.getJSONArray(it).let { p -> p.getLong(0) to p.getLong(1) } }
            } ?: emptyList(),
        )
    }.getOrDefault(AskState())

    fun write(dir: File, a: AskState) {
        runCatching {
            file(dir).writeText(
                JSONObject()
                    .put("name", a.name)
                    .put("contact", a.contact)
                    .put("text", a.text)
                    .put("kept_at", a.keptAtMs ?: 0L)
                    .put("asked", JSONArray().apply {
                        // Each pair is stored as a two-element array, and one malformed entry
                        // makes read fall back to the default.
                        a.asked.forEach { (hour, count) -> put(JSONArray().put(hour).put(count)) }
                    })
                    .toString(),
            )
        }
    }
}
