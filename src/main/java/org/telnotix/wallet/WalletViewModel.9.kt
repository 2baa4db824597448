package org.telnotix.wallet

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import org.telnotix.PlataOffline
import org.telnotix.PlataWallet

class WalletViewModel(application: Application) : AndroidViewModel(application) {
    private val app: Application = application

    /** True when there is a saved wallet but no opened one. */
    private var unopened = false

    /** Posts an offer from the typed amount and price. */
    fun postOffer() {
        // Only one swap action runs at a time.
        if (swap.busy) return
        val total = parsePhone(swap.amount)
        val price = parsePrice(swap.price)
        if (total == null || price == null) {
            swap = swap.copy(
                error = "Type an amount and a price. Nothing was posted."
            )
            return
        }
        val usdc = usdcFor(total, price)
        // 1,000,000 units is the 1 USDC the message names. The total counts, not the price.
        if (usdc < 1_000_000L) {
            swap = swap.copy(
                error = "Too small: at least 1 USDC in all. Nothing was posted."
            )
            return
        }
        val selling = swap.tab == SwapTab.Sell

        // Before signing: if the balance is short, say so and post nothing.
        val haveP = home.units
        // Only a known balance is checked. With a null balance the offer is posted without this
        // check.
        if (selling && haveP != null && total > haveP) {
            swap = swap.copy(
                error = "Not enough PLATA: you have ${formatPhoneExact(haveP)}. Nothing was posted."
            )
            return
        }
        val haveU = swap.usdcUnits
        if (!selling && haveU != null && usdc > haveU) {
            swap = swap.copy(
                error = "Not enough USDC: you have ${formatUsdc(haveU)}. Nothing was posted."
            )
            return
        }

        // Minimum: the PLATA worth one USDC at this price, rounded up, never above the whole offer.
        val minPlata = minOf(total, (BigDecimal(1_000_000L) * BigDecimal(1_000_000L))
            .divide(BigDecimal(price), 0, RoundingMode.UP).toLong())

        // The start time goes into the running body along with the chosen amounts.
        val stamp = System.currentTimeMillis()
        swap = swap.copy(busy = true, steps = listOf(
            ProgressStep("Checked", null, StepState.Done, "0 s"),
            ProgressStep("Signed and sent to the partners", "A few seconds.", StepState.Now)
        ), error = null)
        viewModelScope.launch {
            postOfferBody(stamp, selling, total, usdc, minPlata)
        }
    }

    /** Withdraws one of your offers. */
    fun withdrawOffer(o: SwapOffer) {
        if (swap.busy) return
        val stamp = System.currentTimeMillis()
        swap = swap.copy(busy = true, steps = listOf(
            ProgressStep("Cancelling your offer", "A few seconds.", StepState.Now)
        ), error = null)
        viewModelScope.launch {
            withdrawOfferBody(stamp, o)
        }
    }

    /** Takes an offer, in full or in part. */
    fun takeOffer(o: SwapOffer) {
        if (swap.busy) return
        // A typed amount outside the offer's minimum and total is ignored: the whole offer is taken then.
        val typed = parsePhone(swap.amount)
        val plata =
            if (typed != null && typed <= o.plataUnits && o.minPlataUnits <= typed) typed
            else o.plataUnits
        // Rounded down in the offer's ratio: with 1,000,000 USDC units for 3 PLATA units, taking 1
        // gives 333,333.
        val usdc = takeOfferUsdcOf(o, plata)
        // Before sending: if the balance of the side you put up is short, say so and send nothing.
        val putSelf = if (o.sells) usdc else plata
        val haveSelf = if (o.sells) swap.usdcUnits else home.units
        // A null balance means it is unknown. The check is skipped then, and the offer is still
        // taken.
        if (haveSelf != null && putSelf > haveSelf) {
            swap = swap.copy(
                error = if (o.sells)
                    "Not enough USDC: you have ${formatUsdc(haveSelf)}. Nothing was sent."
                else "Not enough PLATA: you have ${formatPhoneExact(haveSelf)}. Nothing was sent."
            )
            return
        }
        val stamp = System.currentTimeMillis()
        swap = swap.copy(busy = true, steps = listOf(
            ProgressStep("Checked", null, StepState.Done, "0 s"),
            ProgressStep("Asking the other side", "A few seconds.", StepState.Now)
        ), error = null)
        viewModelScope.launch {
            takeOfferBody(stamp, o, plata)
        }
    }

    /** The USDC for a part of an offer, in the offer's own ratio, rounded down. */
    private fun takeOfferUsdcOf(o: SwapOffer, plata: Long): Long =
        (BigDecimal(o.usdcUnits) * BigDecimal(plata))
            .divide(BigDecimal(o.plataUnits), 0, RoundingMode.DOWN).toLong()

    /** Cancels a swap row; one cancellation at a time. */
    fun cancelSwap(row: SwapRow) {
        // This checks cancelling, not busy, so a cancellation can start while a post, take or
        // withdraw is running.
        if (swap.cancelling != null) return
        swap = swap.copy(
            cancelling = row.id,
            rowNote = row.id to "Cancelling: waiting for the current step, a few seconds."
        )
        viewModelScope.launch {
            cancelSwapBody(row)
        }
    }

    /** A payment request found on the clipboard: address and optional amount. */
    var copiedRequest by mutableStateOf<Pair<String, String?>?>(null)

    /** Keeps a copied payment request, unless it asks to pay this wallet itself. */
    fun clipboardText(text: String) {
        val request = findPaymentRequest(text) ?: return
        // Requests to this wallet's own address, or to an invalid address, are ignored.
        if (request.first != address && PlataWallet.isAddress(request.first)) {
            copiedRequest = request
        }
    }

    fun payCopiedRequest() {
        val (to, amount) = copiedRequest ?: return
        // Cleared first, so the same request is not offered again.
        copiedRequest = null
        copied = false
        send = SendState(to, amount ?: "", home.units, from = address)
        // On these screens the request waits in Send until the screen is left.
        if (screen in listOf(Screen.FirstBackup, Screen.Backup, Screen.Restore, Screen.Welcome)) {
            toast = "Payment request kept: it opens in Send after this screen."
            return
        }
        // Without an opened wallet the screen stays as it is. The request still waits in send.
        if (wallet.exists() && !unopened) {
            screen = Screen.Send
        }
    }

    fun openPaymentRequest(text: String) {
        // Nearby codes are handled before the sending check, so they start even while a payment is
        // being sent.
        if (isNearbyCode(text)) {
            startNearbyPay(text)
            return
        }
        if (send.sending) return
        // Invitations are handled only outside the test network. Elsewhere the text is read as an
        // ordinary request.
        if (!Network.isTest() && looksLikeInvitation(text)) {
            viewModelScope.launch {
                openInvitationBody(text)
            }
            return
        }
        openRequestInSend(text)
    }

    private fun openRequestInSend(text: String) {
        if (send.sending) return
        val (to, amount) = parsePaymentRequest(text)
        copied = false
        send = SendState(to, amount ?: "", home.units, from = address)
        if (screen in listOf(Screen.FirstBackup, Screen.Backup, Screen.Restore, Screen.Welcome)) {
            return
        }
        if (wallet.exists() && !unopened) {
            screen = Screen.Send
        }
    }

    fun setSendAddress(text: String) {
        if (isNearbyCode(text)) {
            send = send.copy(address = "", error = null)
            startNearbyPay(text)
            return
        }
        val (to, amount) = parsePaymentRequest(text)
        // Pasted text without an amount leaves the typed amount as it was.
        send = send.copy(address = to.trim(), amount = amount ?: send.amount, error = null)
    }

    /** Sends the typed payment, or the already approved amount and address. */
    fun submit(locked: Boolean = false, approved: Pair<Long, String>? = null) {
        if (send.sending) return
        val w = wallet
        // An approved pair wins over the typed fields. An amount that doesn't parse returns
        // without any message.
        val units = approved?.first ?: (parsePhone(send.amount) ?: return)
        val to = approved?.second ?: send.address.trim()
        val have = home.units
        // The fee of 1000 units is paid on top of the amount.
        if (have != null && units + 1000L > have) {
            send = send.copy(
                error = "Not enough PLATA: you have ${formatPhoneExact(have)}, fee " +
                    "${formatPhoneExact(1000L)}. Nothing was sent."
            )
            return
        }
        val stamp = System.currentTimeMillis()
        val progress = PaymentProgress(
            units, to, PayStage.Sending, locked,
            startMs = stamp,
            stageStartMs = stamp,
            stageTimes = mapOf(PayStage.Sending to stamp)
        )
        // The form is emptied before sending starts, keeping only the balance and sender address.
        send = SendState(units = home.units, sending = true, from = address)
        showPayment(progress)
        screen = Screen.Home
        viewModelScope.launch {
            submitBody(stamp, units, w, to)
        }
    }

    private fun showPayment(p: PaymentProgress) {
        home = home.copy(payment = p)
    }

    /** Changes the shown payment, but only while it is still the one started at [tap]. */
    private fun updatePayment(tap: Long, change: (PaymentProgress) -> PaymentProgress) {
        val payment = home.payment ?: return
        // A newer payment has replaced the one started at tap, so late updates from the older run
        // are dropped.
        if (payment.startMs == tap) {
            home = home.copy(payment = change(payment))
        }
    }

    fun closePayment() {
        home = home.copy(payment = null)
    }

    /** Reopens Send with the failed payment's address and amount. */
    fun retryPayment() {
        val payment = home.payment ?: return
        home = home.copy(payment = null)
        send = SendState(
            payment.to,
            formatPhoneExact(payment.units).replace(",", ""),
            home.units,
            from = address
        )
        screen = Screen.Send
    }

    private val offlinePay: PlataOffline
        get() = PlataOffline(File(app.filesDir, "wallet.json").path, genesisFile.path)

    var offlineStatus by mutableStateOf<OfflineStatus?>(null)

    var offlineChosen by mutableStateOf(0L)

    var nearbyPay by mutableStateOf(NearbyPayState())

    var nearbyReceive by mutableStateOf(NearbyReceiveState())

    var offlineManage by mutableStateOf(OfflineManageState())

    private fun offlinePrefs(): SharedPreferences =
        app.getSharedPreferences("offline-pay", Context.MODE_PRIVATE)

    val payingOffline: Boolean
        get() = home.tried && !home.online || !home.internet
}
