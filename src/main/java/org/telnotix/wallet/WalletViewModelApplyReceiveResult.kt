package org.telnotix.wallet

import org.json.JSONObject

/** Shows the nearby payment as received, or the reason it was refused, then
 *  refreshes the offline state. */
internal suspend fun WalletViewModel.applyReceiveResult(ok: Boolean, units: Long, j: JSONObject?) {
    // A refusal sets only the error; earlier progress stays as it was.
    nearbyReceive = if (ok) nearbyReceive.copy(
        receivedUnits = units,
        steps = listOf(
            ProgressStep("Payer's phone found nearby", "Locked connection, post-quantum", StepState.Done),
            ProgressStep("Payment checked", "Signed by the payer. Its guarantee is on record.", StepState.Done),
            ProgressStep("Received", "+${formatPhone(units)} PLATA", StepState.Done),
        ),
    ) else nearbyReceive.copy(
        error = refusedText(j?.optString("reason")),
    )
    // Runs after both outcomes, so a refusal also refreshes the offline state.
    refreshOffline(false)
}
