package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.telnotix.PlataNode

/** Shows this phone's checkpoint as a QR, or says that there is none yet. */
internal suspend fun WalletViewModel.showCheckpointTask() {
    val text = withContext(Dispatchers.IO) {
        PlataNode.checkpointText(Earn.seatDir(app).path)
    }
    // Each branch changes only its own field; any earlier QR or info text stays.
    earn = if (text == null) {
        earn.copy(message = "No checkpoint yet. One is made at each payout.")
    } else {
        earn.copy(checkpointQr = qrBitmap(text))
    }
}
