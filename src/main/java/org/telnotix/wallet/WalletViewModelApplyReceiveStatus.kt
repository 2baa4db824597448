package org.telnotix.wallet

/** Applies one nearby-receive status: a Bluetooth start failure becomes the
 *  error; otherwise, while nothing was received or refused, the waiting steps
 *  follow the status. */
internal fun WalletViewModel.applyReceiveStatus(
    status: String,
    id: String?,
    waitingSteps: (String) -> List<ProgressStep>,
) {
    // Bluetooth failures are checked first, so they replace even a result or error already shown.
    when {
        // Advertising could not start.
        status.startsWith("advertise_failed") -> nearbyReceive = nearbyReceive.copy(
            error = "Bluetooth could not start here. Turn it off and on, " +
                "then open this again.",
        )
        // The service could not be opened; the code after ':' is shown.
        status.startsWith("service_failed") -> nearbyReceive = nearbyReceive.copy(
            error = "Bluetooth could not open Plata's link here (code " +
                "${status.substringAfter(':')}). Turn Bluetooth off and on, " +
                "then open this again.",
        )
        // Once a result or an error is shown, later statuses don't replace it.
        nearbyReceive.receivedUnits == null && nearbyReceive.error == null -> {
            // Here id must be non-null or this throws; a null wait line leaves progress unchanged.
            receiveWaitLine(status, id!!)?.let { line ->
                nearbyReceive = nearbyReceive.copy(
                    steps = waitingSteps(line),
                )
            }
        }
    }
}
