package org.telnotix.wallet

import org.telnotix.PlataInvites

// Finds an invite in the text and parses it; null when there is none or it fails.
internal suspend fun findInvite(text: String): InviteFound? =
    runCatching { parseInviteFound(PlataInvites.find(text) ?: return null) }.getOrNull()
