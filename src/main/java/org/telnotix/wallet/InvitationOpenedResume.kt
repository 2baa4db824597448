package org.telnotix.wallet

// Resumes invitationOpened after it suspended.
private suspend fun invitationOpenedResume(model: WalletViewModel) {
    // null carries no new argument into invitationOpened.
    model.invitationOpened(null)
}
