package org.telnotix.wallet

// Reads the stored join task from the app's files directory.
private suspend fun inviteNotForMeTasks(model: WalletViewModel): JoinTask? =
    JoinTasks.read(model.app.filesDir)
