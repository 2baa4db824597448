package org.telnotix.wallet

// Resumes inviteNotForMe after it suspended.
private suspend fun inviteNotForMeResume(model: WalletViewModel) {
    // null carries no new argument into inviteNotForMe.
    model.inviteNotForMe(null)
}
