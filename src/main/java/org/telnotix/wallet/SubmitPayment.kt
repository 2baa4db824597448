package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.telnotix.PlataWallet

/**
 * Send one payment and follow it until it is [PayStage.Final], unconfirmed
 * or failed.
 */
internal suspend fun submitPayment(
    model: WalletViewModel,
    tap: Long,
    units: Long,
    w: PlataWallet,
    to: String,
) {
    // The balance read, the send and the error detail are all taken on IO.
    val (before, r, detail) = withContext(Dispatchers.IO) {
        submitSendAttempt(w, to, units)
    }
    // Sending ends here whatever the result, before any failure return.
    model.send = model.send.copy(sending = false)
    val now = System.currentTimeMillis()

    if (r != PlataWallet.SendResult.Sent) {
        val reason = when {
            r == PlataWallet.SendResult.NotEnough ->
                "Not enough PLATA (fee included). Nothing was sent."
            r == PlataWallet.SendResult.InvalidAddress ->
                "That address is not valid. Nothing was sent."
            else -> {
                // Every other result, Offline included, is reported as a network failure.
                val why = if (detail != null) ": $detail" else ""
                "Network not reached$why. Nothing was sent."
            }
        }
        model.updatePayment(tap) { it.failed(PayStage.Sending, reason, now) }
        return
    }

    // Sent. The nonce is the "before" mark of the confirmation wait.
    model.updatePayment(tap) { it.at(PayStage.Confirming, now) }
    model.expect("Sending ${formatPhoneExact(units)} PLATA...", -units)
    // Sent implies before was non-null, since a null balance gives Offline.
    val nonce = before!!.nonce

    // The wait is driven by the live table, with the timed re-read as a
    // backstop.
    val confirmed = awaitFinal(nonce,
        { readBalanceOnIo(w)!! }, { awaitPushedNonce(model, nonce) })

    if (confirmed == null) {
        // Not a failure: the payment was sent, it is only not confirmed yet.
        model.updatePayment(tap) { it.at(PayStage.Unconfirmed, System.currentTimeMillis()) }
        model.refresh()
        return
    }
    // Taken before the history read, so the Final time excludes that wait.
    val confirmedAt = System.currentTimeMillis()
    // The block height is read from history: among the out-entries sending
    // `units` to `to`, the one with the highest height is taken. Without
    // readable history or a matching entry the height stays unknown.
    val address = model.address
    val rows = withContext(Dispatchers.IO) { loadHistory(model, address) }
    val height = rows
        ?.filter { it.direction == "out" && it.to == to && it.amountUnits == units }
        ?.maxOfOrNull { it.height }
    model.updatePayment(tap) {
        it.copy(balanceAfter = confirmed.units, block = height).at(PayStage.Final, confirmedAt)
    }
    model.refresh()

    // After four seconds take the ticket down, unless it now shows another
    // payment.
    delay(PAYMENT_BOX_FOLD_MS)
    // A later payment replaces the ticket, and its startMs then differs from tap.
    if (model.home.payment?.startMs == tap) {
        model.home = model.home.copy(payment = null)
    }
}
