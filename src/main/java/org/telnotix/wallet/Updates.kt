package org.telnotix.wallet

import java.util.Locale

/** "Downloading 8.2 of 20.0 MB..." */
fun downloadLine(received: Long, total: Long): String =
    "Downloading %.1f of %.1f MB...".format(Locale.US, received / 1e6, total / 1e6)

/** The first [max] notes, with a count of the rest. */
fun notesPreview(notes: List<String>, max: Int = 3): List<String> =
    if (notes.size > max) notes.take(max) + "and ${notes.size - max} more" else notes

/**
 * Heading paired with NOT_GENUINE_TEXT, for when the running copy differs from the published
 * version.
 */
const val NOT_GENUINE_TITLE = "This copy of Plata may have been changed"

const val NOT_GENUINE_TEXT =
    "It differs from the published version. Your wallet still works. To be safe, " +
        "install Plata from someone you trust, or wait for the next in-app update."
