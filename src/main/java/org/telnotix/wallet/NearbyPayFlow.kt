/*
 * Runs the paying side of a nearby payment. A NearbyPayer link is opened with the tag, and its
 * progress events redraw the four steps (found, linked, signed, received) in nearbyPay. When the
 * other phone's hello arrives, the payment is signed through offlinePay. The result then sets the
 * final steps, the error text and the done flag. linkLine is a one-slot array that the progress
 * callback and every steps call share, so each redraw shows the latest link line.
 */
package org.telnotix.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * units may be zero or less, in which case the amount comes from the receiver's answer; resend is
 * the id of an earlier signed payment, or null for a new one.
 */
internal suspend fun WalletViewModel.runNearbyPay(
    resend: String?,
    tag: ByteArray,
    units: Long,
    linkLine: Array<String?>,
    state: NearbyPayState,
    started: Long,
) {
    // Id of the signed payment; kept in the state on failure so that a retry resends it.
    var sealed: String? = resend
    // Set once the link has reached the other phone.
    var reached = false
    val result = NearbyPayer(app) { on ->
        linkProgress(on)?.let { linkLine[0] = it }
        // Events are keyed by the text before the first colon, so "piece:3" is handled as "piece";
        // any other kind only updates the link line.
        when (on.substringBefore(':')) {
            "sent" -> nearbyPay = nearbyPay.copy(
                steps = steps(
                    state, linkLine, resend, started,
                    StepState.Done, StepState.Done, StepState.Done, StepState.Now
                )
            )
            "hello" -> nearbyPay = nearbyPay.copy(
                steps = steps(
                    state, linkLine, resend, started,
                    StepState.Done, StepState.Done, StepState.Now, StepState.Later
                )
            )
            "found", "piece", "retry", "looking" -> {
                // Any of these kinds means the link reached the other phone, so a later failure is
                // blamed on the link step rather than the find step.
                reached = true
                nearbyPay = nearbyPay.copy(
                    steps = steps(
                        state, linkLine, resend, started,
                        StepState.Done, StepState.Now, StepState.Later, StepState.Later
                    )
                )
            }
        }
    }.pay(tag) { hello ->
        // Without a QR, the hello is turned into one, which must belong to the picked phone.
        val card = state.qr.ifEmpty {
            // A failed or thrown conversion gives null, which ends the payment before anything is
            // signed.
            val qr = withContext(Dispatchers.IO) {
                runCatching { offlinePay.qrOfHello(bytesHex(hello)) }.getOrNull()
            } ?: run {
                nearbyPay = nearbyPay.copy(
                    error = "The other phone's key did not arrive whole (${hello.size} bytes). Nothing was sent. Try again."
                )
                return@pay null
            }
            // The scheme prefix is stripped before matching, so with prefix "AB" a QR of
            // "plata-nearby:ABCD" passes and "plata-nearby:XYCD" is refused.
            if (!qr.removePrefix("plata-nearby:").startsWith(state.prefix)) {
                nearbyPay = nearbyPay.copy(error = "Not the phone you picked. Nothing was sent.")
                return@pay null
            }
            nearbyPay = nearbyPay.copy(qr = qr)
            qr
        }
        // On a retry, the earlier payment id is passed along with the card, hello and amount.
        val json = withContext(Dispatchers.IO) { offlinePay.pay(card, bytesHex(hello), units, resend ?: "") }
        val r = json?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (r != null && r.optBoolean("ok")) {
            // The id is recorded before returning so that a later link failure can keep it as
            // resendId.
            sealed = r.optString("id")
            hexBytes(r.optString("sealed"))
        } else {
            // With no parsable reply, the reason is null and the left amount defaults to 0.
            nearbyPay = nearbyPay.copy(error = cannotPayText(r?.optString("reason"), r?.optLong("left") ?: 0L))
            null
        }
    }
    when (result) {
        is NearbyResult.Answered -> if (result.ok) {
            // Without a known amount, the receiver's answer carries it.
            val sum = if (units > 0) units else result.detail.toLongOrNull() ?: 0L
            nearbyPay = nearbyPay.copy(
                steps = steps(
                    state, linkLine, resend, started,
                    StepState.Done, StepState.Done, StepState.Done, StepState.Done, "+${formatPhone(sum)} PLATA"
                ),
                busy = false,
                resendId = null,
                done = true,
            )
        } else {
            // A refusal after sending marks only the received step as failed, and the sentence
            // about nothing being received is replaced with one about later delivery.
            nearbyPay = nearbyPay.copy(
                steps = steps(
                    state, linkLine, resend, started,
                    StepState.Done, StepState.Done, StepState.Done, StepState.Failed
                ),
                busy = false,
                error = refusedText(result.detail).replace(
                    "Nothing was received.",
                    "Your phone delivers it to them once online."
                ),
                resendId = null,
                done = true,
            )
        }
        is NearbyResult.Failed -> {
            // An error already set during the payment is kept; otherwise the link's reason is shown.
            val err = nearbyPay.error
                ?: listOfNotNull(linkText(result.reason), linkDetail(result.reason)).joinToString("\n")
            // Clearing the link line first keeps stale link progress out of the failed step list
            // built below.
            linkLine[0] = null
            nearbyPay = nearbyPay.copy(
                steps = when {
                    // Branch order matters: a sealed payment blames the last step even if the link
                    // also reported a refusal or reached the phone.
                    sealed != null -> steps(
                        state, linkLine, resend, started,
                        StepState.Done, StepState.Done, StepState.Done, StepState.Failed
                    )
                    result.reason == "refused" -> steps(
                        state, linkLine, resend, started,
                        StepState.Done, StepState.Done, StepState.Failed, StepState.Later
                    )
                    reached -> steps(
                        state, linkLine, resend, started,
                        StepState.Done, StepState.Failed, StepState.Later, StepState.Later
                    )
                    else -> steps(
                        state, linkLine, resend, started,
                        StepState.Failed, StepState.Later, StepState.Later, StepState.Later
                    )
                },
                busy = false,
                error = err,
                resendId = sealed,
            )
        }
    }
    // Runs after either result branch.
    refreshOffline(false)
}

/** The paying phone's steps at this moment, timed from [started], with the current link line. */
private fun steps(
    state: NearbyPayState, linkLine: Array<String?>, resend: String?, started: Long,
    found: StepState, linked: StepState, signed: StepState, received: StepState, extra: String? = null,
) = nearbyPaySteps(state.code, found, linked, signed, received,
    "%.1f s".format((System.currentTimeMillis() - started) / 1000.0), linkLine[0], resend != null, extra)
