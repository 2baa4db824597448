package org.telnotix.wallet

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Hold an invitation found in copied text, unless it is not meant for this wallet.
 */
fun WalletViewModel.clipboardInvitationTask(text: String) {
    viewModelScope.launch {
        val code = inviteIn(text) ?: return@launch
        // Held only when inviteNotForMe gives null; any other answer drops it.
        if (inviteNotForMe(code) == null) holdInvitation(code)
    }
}
