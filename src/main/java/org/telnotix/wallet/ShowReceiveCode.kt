package org.telnotix.wallet

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The receive code and QR: prepares a connection code and the QR
// that carries it, shows them, and starts listening over Bluetooth
// for the payer. Each received payment is checked, answered and
// reported; each event from the receiver is handed to applyReceiveStatus
// with the same code.
internal suspend fun CoroutineScope.showReceiveCode(
    model: WalletViewModel,
    waiting: (String) -> List<ProgressStep>,
    asked: Long?,
) {
    val prepared = withContext(Dispatchers.IO) {
        model.readOfflineReceive()
    }
    // A null result returns before any receiver exists, so nothing is listening and only the error
    // shows.
    if (prepared == null) {
        model.nearbyReceive = model.nearbyReceive.copy(
            error = "Could not prepare this phone. Nothing changed.",
        )
        return
    }
    val code = prepared.optString("code")
    model.nearbyReceive = model.nearbyReceive.copy(
        code = code,
        qr = prepared.optString("qr"),
        steps = waiting("Bluetooth on. The payer picks code $code"),
    )
    val hello = hexBytes(prepared.optString("hello"))
    val tag = hexBytes(prepared.optString("tag"))
    // The returned bytes are the reply frame sent to the payer. Reporting runs in its own
    // coroutine so this reply is not held up.
    val onCiphertext: (ByteArray) -> ByteArray = { ciphertext ->
        val payment = runCatching {
            // A throw from take or unparsable JSON leaves payment null, so the payer is answered
            // false with "bad".
            JSONObject(model.offlinePay.take(bytesHex(ciphertext)))
        }.getOrNull()
        val valid = payment != null && payment.optBoolean("ok")
        val amount = payment?.optLong("amount") ?: 0L
        model.viewModelScope.launch {
            model.applyReceiveResult(valid, amount, payment)
        }
        when {
            valid -> NearbyFrames.answer(true, amount.toString())
            else -> NearbyFrames.answer(false, payment?.optString("reason") ?: "bad")
        }
    }
    val onEvent: (String) -> Unit = { note ->
        model.viewModelScope.launch {
            // The same code is reused so the payer's chosen code stays valid.
            model.applyReceiveStatus(note, code, waiting)
        }
    }
    val receiver = NearbyReceiver(
        context = model.app,
        hello = hello,
        tag = tag,
        onLocked = onCiphertext,
        onEvent = onEvent,
        asked = asked,
    )
    // Stored before start(), so the receiver stays on the model even when start fails.
    model.receiver = receiver
    if (!receiver.start()) {
        model.nearbyReceive = model.nearbyReceive.copy(
            error = "Bluetooth could not start here. Turn it on, then open this again.",
        )
    }
}
