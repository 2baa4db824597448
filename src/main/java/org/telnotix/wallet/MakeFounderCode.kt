/*
 * Builds a founder code on the IO dispatcher, saves it to a file, and clears the busy flag with
 * either the code or a retry message.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WalletViewModel.makeFounderCodeTask() {
    val code = withContext(Dispatchers.IO) {
        // A missing plan or code gives null and skips the save.
        val plan = Network.launchPlan(app) ?: return@withContext null
        val newCode = wallet.founderCode(plan.path, Earn.seatDir(app).path)
            ?: return@withContext null
        Network.founderCodeFile(app).writeText(newCode)
        newCode
    }
    earn = earn.copy(
        busy = false,
        founderCode = code,
        message = if (code != null) null
                  else "Code not made. Nothing was lost: tap again.")
}
