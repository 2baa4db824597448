/*
 * Routes the wallet UI: one composable reads the current screen from the activity's view model and
 * draws the matching screen. It wires each screen's callbacks either to view-model methods or to
 * activity members. State flows one way: screens read values from the view model, and callbacks
 * write back new copies, usually clearing an error or a quote, which the next composition reads
 * again. Clipboard reads and writes go through the injected ClipboardManager, and several copy
 * actions store the new clip's timestamp in the activity's clipSeen. QR bitmaps are cached with
 * remember, keyed on the text they encode, and the swap branch keeps its own clock that ticks on a
 * timer.
 */
package org.telnotix.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember

/** The screen-by-screen routing and the shared remember-stable callbacks. */
internal class ScreenContent(
    private val activity: MainActivity,
    private val clipboard: ClipboardManager,
    private val scanToPay: () -> Unit,
) {
    /**
     * Only the branch for the current screen is composed, so anything created with remember or
     * LaunchedEffect inside a branch is discarded once vm.screen moves to another value.
     */
    @Composable
    fun Content() {
        // Every branch passes the current state plus callbacks and returns nothing; the callbacks
        // run later, on user action, and read vm again at that moment rather than the values seen
        // at composition.
        when (activity.vm.screen) {
            // busy and error are read from vm on each composition, so the welcome screen shows
            // creation progress and failure without extra wiring; restore only switches the
            // screen.
            Screen.Welcome -> WelcomeScreen(
                activity.vm::create,
                { activity.vm.screen = Screen.Restore },
                busy = activity.vm.creating,
                error = activity.vm.createError,
            )
            // FirstBackup and Backup draw the same screen with the same words and confirm
            // callback; only the boolean differs, true for this first-time branch.
            Screen.FirstBackup -> BackupScreen(activity.vm.words, true, activity.vm::confirmSaved)
            Screen.Backup -> BackupScreen(activity.vm.words, false, activity.vm::confirmSaved)
            // Each edit stores the new text and clears any earlier error, so a stale error
            // disappears as soon as the user types.
            Screen.Restore -> RestoreScreen(
                state = activity.vm.restore,
                onChange = {
                    activity.vm.restore = activity.vm.restore.copy(text = it, error = null)
                },
                onPaste = {
                    val clip = clipboard.primaryClip?.getItemAt(0)
                        ?.coerceToText(activity)?.toString()
                    if (!clip.isNullOrBlank()) {
                        // Only non-blank clipboard text replaces the field, and it is trimmed
                        // first; for example, a copied "word1 … word24" followed by a newline
                        // arrives without the newline.
                        activity.vm.restore =
                            activity.vm.restore.copy(text = clip.trim(), error = null)
                    } else {
                        // A missing clip or blank text lands here and leaves whatever the user
                        // already typed untouched.
                        activity.vm.setToast("Nothing to paste: copy your 24 words first.")
                    }
                },
                onRestore = activity.vm::restoreWallet,
                onBack = { activity.vm.screen = Screen.Welcome },
            )
            // Home carries the widest wiring: most callbacks are vm method references, others go
            // to activity members. onInstallUpdate does nothing while update.readyPath is null.
            // onTell copies a fixed link and then shows a single share step already marked Done.
            Screen.Home -> HomeScreen(
                state = activity.vm.home,
                onSend = { activity.vm.open(Screen.Send) },
                onReceive = { activity.vm.open(Screen.Receive) },
                onEarn = activity::markEarnOpen,
                onRefresh = activity.vm::refresh,
                onBackup = activity.vm::openBackup,
                onScan = scanToPay,
                update = activity.vm.update,
                onDownloadUpdate = activity.vm::downloadUpdate,
                onInstallUpdate = {
                    activity.vm.update.readyPath?.let(activity::install)
                },
                onRate = activity.vm::rate,
                onDismissUpdate = activity.vm::dismissUpdate,
                onHideExchange = activity.vm::dismissExchangeRow,
                onHideImports = activity.vm::dismissImportsRow,
                paymentRequest = activity.vm.copiedRequest,
                onShareRequest = activity.vm::shareWaiting,
                onClearRequest = { activity.vm.copiedRequest = null },
                share = activity.vm.share,
                onShareApp = activity::shareApp,
                onCommunity = activity::openCommunity,
                onTell = {
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("Plata on X", "https://x.com/examplewallet"),
                    )
                    activity.vm.showShareSteps(
                        ShareAction.Follow,
                        listOf(
                            ProgressStep(
                                "Link copied",
                                "Paste it in X.",
                                StepState.Done,
                            ),
                        ),
                        true,
                    )
                },
                onOpenExplorer = activity.vm::openExplorer,
                onDismissReceived = activity.vm::dismissReceived,
                onHelpFollow = {
                    val text = activity.vm.connectionText()
                    if (text != null) {
                        // The connection log is copied only when connectionText returns non-null;
                        // with null, the clipboard is left as it was and connectionCopied is not
                        // called.
                        clipboard.setPrimaryClip(
                            android.content.ClipData.newPlainText(
                                "Plata connection log",
                                text,
                            ),
                        )
                        // Called after the clipboard write, with the same text that was copied.
                        activity.vm.connectionCopied(text)
                    }
                },
                offlineActions = OfflineActions(
                    onManage = activity.vm::openOfflineManage,
                    onGetOffline = activity::workOffline,
                    onReceive = { activity.withNearby(activity.vm::openReceiveNearby) },
                ),
                // A partner never sees a pending invitation on the home screen.
                pendingInvite = if (activity.vm.home.partner) null
                    else activity.vm.homeInvitation,
                onOpenInvitation = activity.vm::openHomeInvitation,
                onDismissInvite = { activity.vm.homeInvitation = null },
            )
            // Editing the query clears the previous error; the footer is a composable slot filled
            // by the activity's ExplorerFooter.
            Screen.Explorer -> ExplorerScreen(
                explorer = activity.vm.explorer,
                onQuery = {
                    activity.vm.explorer = activity.vm.explorer.copy(query = it, error = null)
                },
                onSearch = activity.vm::searchExplorer,
                onSeeMore = activity.vm::loadMoreActivity,
                onOpenAddress = activity.vm::openAddress,
                onBack = { activity.vm.open(Screen.Home) },
                onOpenBlock = activity.vm::openBlock,
                footer = { activity.ExplorerFooter() },
            )
            // Block and address views share the one explorer state and go back through
            // explorerBack, not straight to Home as the main explorer's back does.
            Screen.ExplorerBlock -> BlockScreen(
                explorer = activity.vm.explorer,
                onOpenTransaction = activity.vm::openTransaction,
                onBack = activity.vm::explorerBack,
            )
            // Same wiring as the block view: both hand transaction taps to openTransaction.
            Screen.ExplorerAddress -> AddressScreen(
                explorer = activity.vm.explorer,
                onOpenTransaction = activity.vm::openTransaction,
                onBack = activity.vm::explorerBack,
            )
            // Earn builds a QR of the wallet address and passes a large set of actions, grouped
            // into AskActions, OfferActions, PickActions and InviteActions.
            Screen.Earn -> {
                // Keyed on the address, the bitmap is rebuilt only when the address changes, not
                // on every recomposition.
                val qr = remember(activity.vm.address) {
                    // An empty address gives a null QR instead of a code that encodes nothing.
                    if (activity.vm.address.isNotEmpty()) qrBitmap(activity.vm.address) else null
                }
                // The earn state is passed positionally as the first argument; all other arguments
                // are named.
                EarnScreen(
                    activity.vm.earn,
                    qr = qr,
                    onJoin = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // On API 33 and above, joining first launches the notification
                            // permission request; join is called right after in the same lambda,
                            // not from a result callback.
                            activity.notifications.launch(
                                android.Manifest.permission.POST_NOTIFICATIONS,
                            )
                        }
                        activity.vm.join()
                    },
                    onAlerts = { on ->
                        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // Only switching alerts on asks for the permission. Either way, the
                            // current settings are saved with alertsOn replaced by the new value.
                            activity.notifications.launch(
                                android.Manifest.permission.POST_NOTIFICATIONS,
                            )
                        }
                        activity.vm.saveEarn(
                            activity.vm.earn.settings.copy(alertsOn = on),
                        )
                    },
                    onVouch = activity.vm::vouch,
                    onRefresh = activity.vm::refreshEarn,
                    onOpenMyOffers = activity.vm::openMyOffers,
                    onBack = { activity.vm.open(Screen.Home) },
                    onBook = activity.vm::bookOffer,
                    onOpenDemand = activity.vm::openDemand,
                    onConfirmArrival = activity.vm::confirmArrival,
                    onConfirmBooked = activity.vm::confirmBooked,
                    onAcceptDeal = { activity.scan(activity.vm::confirmDeal) },
                    onCancelJourney = activity.vm::cancelJourney,
                    onInvestigate = activity.vm::investigateJourney,
                    onVouchAnswer = { yes ->
                        // A pending vouch request is answered directly; otherwise
                        // a yes goes on to scan the other person's code.
                        if (activity.vm.earn.vouchTarget != null) {
                            activity.vm.answerRequestVouch(yes)
                        } else {
                            // answerVouch runs for both yes and no, before any scan starts.
                            activity.vm.answerVouch()
                            if (yes) {
                                // scanVouch receives the scanned result only after a yes.
                                activity.scan(activity.vm::scanVouch)
                            }
                        }
                    },
                    ask = AskActions(
                        activity.vm::declineThird,
                        { activity.vm.setAsk(title = it) },
                        { activity.vm.setAsk(points = it) },
                        { activity.vm.setAsk(price = it) },
                        activity.vm::publishAsk,
                        activity.vm::closeAsk,
                    ),
                    offers = OfferActions(
                        activity.vm::editOffer,
                        { activity.vm.setOffer(title = it) },
                        { activity.vm.setOffer(price = it) },
                        activity.vm::publishOffer,
                        activity.vm::removeOffer,
                        { request ->
                            val note = openWhatsApp(activity, request.contact)
                                ?.let { "Opening $it. They see your number only if you write." }
                                ?: "WhatsApp is not installed. Copy the number instead."
                            // A non-null result from openWhatsApp is put into the "Opening …"
                            // note; null yields the fallback note. Either way the note is attached
                            // to the request.
                            activity.vm.requestNote(request, note)
                        },
                        { request ->
                            clipboard.setPrimaryClip(
                                privateClip("WhatsApp number", request.contact),
                            )
                            // The contact is copied through privateClip, unlike the other copies
                            // in this file, which use newPlainText. The request then gets a note
                            // saying the number was copied.
                            activity.vm.requestNote(request, "Number copied. Paste it in WhatsApp.")
                        },
                        activity.vm::acceptRequest,
                        activity.vm::declineRequest,
                        activity.vm::restoreOffer,
                        activity.vm::closeRequests,
                    ),
                    ticketPick = PickActions(
                        onClose = activity.vm::closePick,
                        onPick = activity.vm::pickTicket,
                    ),
                    onRefreshUsdcBalance = activity.vm::refreshUsdcBalance,
                    onShareFounderCode = {
                        val code = activity.vm.earn.founderCode
                        if (code != null) {
                            // A null founder code makes the share do nothing; otherwise the code
                            // is sent as plain text.
                            val send = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, code)
                            // Wrapping the intent in createChooser makes the system show the app
                            // picker each time instead of using a default app.
                            activity.startActivity(
                                Intent.createChooser(send, "Send your founder code"),
                            )
                        }
                    },
                    onCopyFounderCode = {
                        val code = activity.vm.earn.founderCode
                        if (code != null) {
                            // As with sharing, a null code makes this a no-op.
                            clipboard.setPrimaryClip(
                                android.content.ClipData.newPlainText(
                                    "Founder code",
                                    code,
                                ),
                            )
                            // founderCodeCopied(true) runs only after a non-null code has been
                            // placed on the clipboard.
                            activity.vm.founderCodeCopied(true)
                        }
                    },
                    onDeclareArrival = activity::declareArrival,
                    onSettleUsdc = activity::settleWithUsdc,
                    onUsdcToPoints = activity.vm::publishConversion,
                    onInviteFriend = activity::inviteFriends,
                    onCancelUsdcConversion = activity.vm::cancelConversion,
                    onCrewSelfie = activity::takeCrewSelfie,
                    invites = InviteActions(
                        {
                            // The same permission request as onJoin, on API 33 and above, then
                            // joinInvited without waiting for the answer.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                activity.notifications.launch(
                                    android.Manifest.permission.POST_NOTIFICATIONS,
                                )
                            }
                            activity.vm.joinInvited()
                        },
                        activity.vm::openInvite,
                        activity.vm::cancelInvite,
                        activity.vm::setInviteCode,
                        activity.vm::checkInvite,
                        activity.vm::setInviteName,
                        activity.vm::setInvitePhone,
                        activity.vm::setInviteNote,
                        activity.vm::retryInvite,
                        activity.vm::closeInvite,
                    ),
                )
            }
            // Invite shows a QR of the invitation link plus share, copy and accept actions.
            Screen.Invite -> {
                val qr = remember(activity.vm.invite.code?.link) {
                    // A null code, a null link or an empty link all give a null QR; the bitmap is
                    // rebuilt only when the link changes.
                    activity.vm.invite.code?.link?.takeIf { it.isNotEmpty() }?.let { qrBitmap(it) }
                }
                InviteScreen(
                    state = activity.vm.invite,
                    qr = qr,
                    onShare = {
                        activity.vm.invite.code?.let { code ->
                            val send = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, code.message)
                            // runCatching turns a failure to start the chooser, such as
                            // ActivityNotFoundException, into false.
                            val started = runCatching {
                                activity.startActivity(
                                    Intent.createChooser(send, "Send the invitation"),
                                )
                            }.isSuccess
                            // inviteShared learns whether the chooser actually started, so a
                            // failed start can be reported differently.
                            activity.vm.inviteShared(started)
                        }
                    },
                    onCopy = {
                        activity.vm.invite.code?.let { code ->
                            clipboard.setPrimaryClip(
                                android.content.ClipData.newPlainText(
                                    "Plata invitation",
                                    code.message,
                                ),
                            )
                            // Records the new clip's timestamp in clipSeen; if no description is
                            // available, the previous value is kept.
                            activity.clipSeen = clipboard.primaryClipDescription
                                ?.timestamp ?: activity.clipSeen
                            // inviteCopied is called only when an invitation code exists and was
                            // copied.
                            activity.vm.inviteCopied()
                        }
                    },
                    onInvesting = activity.vm::investingNow,
                    onAccept = activity.vm::acceptInvite,
                )
            }
            // Receive shows a QR of a payment request built from the address and the typed amount,
            // plus copy, share and amount editing.
            Screen.Receive -> {
                // The request is rebuilt on every composition from the current address and the
                // amount passed through parsePhone.
                val request = paymentRequest(
                    address = activity.vm.address,
                    amount = parsePhone(activity.vm.receive.amount),
                )
                // Keyed on the request text, the QR is regenerated only when that text changes,
                // for example after an amount edit.
                val qr = remember(request) {
                    // With no address yet, the QR encodes "-" rather than a request built from an
                    // empty address.
                    qrBitmap(if (activity.vm.address.isEmpty()) "-" else request)
                }
                // onCopy writes requestMessage, which is built separately from the QR text, and
                // sets copied. onAmount clears copied, so the copied marker never outlives the
                // amount it was made with.
                ReceiveScreen(
                    address = activity.vm.address,
                    qr = qr,
                    copied = activity.vm.copied,
                    onCopy = {
                        clipboard.setPrimaryClip(
                            android.content.ClipData.newPlainText(
                                "Plata payment request",
                                requestMessage(
                                    activity.vm.address,
                                    parsePhone(activity.vm.receive.amount),
                                ),
                            ),
                        )
                        activity.clipSeen = clipboard.primaryClipDescription
                            ?.timestamp ?: activity.clipSeen
                        activity.vm.copied = true
                    },
                    onBack = { activity.vm.open(Screen.Home) },
                    amount = activity.vm.receive.amount,
                    asking = activity.vm.receive.asking,
                    onRequest = {
                        activity.vm.receive = activity.vm.receive.copy(asking = true)
                    },
                    onAmount = {
                        activity.vm.receive = activity.vm.receive.copy(amount = it)
                        activity.vm.copied = false
                    },
                    onShare = {
                        val message = requestMessage(
                            activity.vm.address,
                            parsePhone(activity.vm.receive.amount),
                        )
                        activity.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, message),
                                "Share",
                            ),
                        )
                    },
                )
            }
            // scanOffered is computed here and not stored: it is true only when home.tried is true
            // and home.online is false. The copy goes to the screen; vm.send itself is unchanged.
            Screen.Send -> SendScreen(
                activity.vm.send.copy(
                    scanOffered = activity.vm.home.tried && !activity.vm.home.online,
                ),
                onRecipient = { activity.vm.setSendAddress(it) },
                onAmount = {
                    activity.vm.send = activity.vm.send.copy(amount = it, error = null)
                },
                onPaste = {
                    val clip = clipboard.primaryClip?.getItemAt(0)
                        ?.coerceToText(activity)?.toString()
                    if (!clip.isNullOrBlank()) {
                        // Pasted text goes to openPaymentRequest, the same handler the scanner
                        // feeds, so pasted and scanned input take one path.
                        activity.vm.openPaymentRequest(clip)
                    } else {
                        // A missing clip or blank text shows a toast and does not call
                        // openPaymentRequest.
                        activity.vm.setToast("Nothing to paste: copy an address or request first.")
                    }
                },
                onScan = { activity.scan(activity.vm::openPaymentRequest) },
                onSend = activity::send,
                onBack = { activity.vm.open(Screen.Home) },
            )
            // Editing the token clears the previous error; submitting runs on the activity, and
            // back closes through closePayNearby.
            Screen.NearbyPay -> NearbyPayScreen(
                state = activity.vm.nearbyPay,
                onToken = {
                    activity.vm.nearbyPay = activity.vm.nearbyPay.copy(token = it, error = null)
                },
                onSubmit = activity::runNearbyPayer,
                onBack = activity.vm::closePayNearby,
            )
            // Scanning another token goes through withNearby with openReceiveNearby, the same call
            // as the offline receive action on Home.
            Screen.NearbyReceive -> NearbyReceiveScreen(
                state = activity.vm.nearbyReceive,
                qr = remember(activity.vm.nearbyReceive.qr) {
                    // The QR text is read from the current nearbyReceive state inside the remember
                    // block, which reruns only when that text changes.
                    val text = activity.vm.nearbyReceive.qr
                    // An empty string gives a null QR.
                    if (text.isNotEmpty()) qrBitmap(text) else null
                },
                onClose = { activity.vm.closeReceiveNearby() },
                onToken = activity.vm::redeemNearbyToken,
                onScanToken = {
                    activity.withNearby(activity.vm::openReceiveNearby)
                },
            )
            // The scanner result goes to nearbyFindScanner; typed ids go to setFindNearbyId.
            Screen.NearbyFind -> NearbyFindScreen(
                state = activity.vm.nearbyFind,
                onId = activity.vm::setFindNearbyId,
                onScanner = { activity.scan(activity.vm::nearbyFindScanner) },
                onBack = { activity.vm.closeNearbyFind() },
            )
            // A missing offline status defaults to OfflineStatus() and missing units to 0. onSetup
            // is false while payingOffline is true.
            Screen.OfflineManage -> OfflineManageScreen(
                state = activity.vm.offlineManage,
                status = activity.vm.offlineStatus ?: OfflineStatus(),
                balance = activity.vm.home.units ?: 0L,
                onSetup = !activity.vm.payingOffline,
                onMinutes = activity.vm::setOfflineMinutes,
                onSetAside = {
                    val s = activity.vm.offlineStatus ?: OfflineStatus()
                    val p = maxOfflineSpend(
                        activity.vm.home.units ?: 0L,
                        offlineHeld(s, activity.vm.home.bondUnits),
                    )
                    // Nothing is set aside below 10 000 units.
                    if (p >= 10_000L) {
                        // The chosen amount is resolved against the limit p by offlineChosen
                        // before it is set aside. For example, if maxOfflineSpend gives 9 999,
                        // tapping does nothing; at 10 000 or more, setAsideOffline runs.
                        activity.vm.setAsideOffline(
                            offlineChosen(activity.vm.offlineManage.chosen, p),
                        )
                    }
                },
                onWithdraw = activity.vm::withdrawOffline,
                onBack = { activity.vm.open(Screen.Home) },
                bondRequired = activity.vm.home.bondUnits,
            )
            // remaining defaults to 0 when there is no status. Setup calls offlineFirstDone before
            // openNearbyFind, so the first-time flag is set before the next screen opens.
            Screen.OfflineFirst -> OfflineFirstTime(
                remaining = activity.vm.offlineStatus?.left ?: 0L,
                onSetup = {
                    activity.vm.offlineFirstDone()
                    activity.vm.openNearbyFind()
                },
                onClose = { activity.vm.open(Screen.Home) },
            )
            // The admin content comes from Admin; closing always returns to Home.
            Screen.Admin -> Admin.Content(
                networkFirst = activity.vm.adminNetworkFirst,
                onClose = { activity.vm.open(Screen.Home) },
            )
            // Swap passes a "now" timestamp that a timer refreshes, so time-based parts of the
            // screen update without user input.
            Screen.Swap -> {
                // The clock state survives recomposition but is recreated, starting from the
                // current time, each time Swap is entered.
                val nowState = remember {
                    mutableLongStateOf(System.currentTimeMillis())
                }
                // With the Unit key, the effect starts once per entry into this branch and is
                // cancelled when the branch leaves composition, which is what ends the endless
                // loop.
                LaunchedEffect(Unit) {
                    while (true) {
                        // delay takes milliseconds, so the now value given to SwapScreen can lag
                        // real time by up to 30 seconds.
                        kotlinx.coroutines.delay(30_000)
                        nowState.longValue = System.currentTimeMillis()
                    }
                }
                // Amount and recipient edits reset quote to null, so a quote is never shown next
                // to values it was not made for.
                SwapScreen(
                    state = activity.vm.swap,
                    now = nowState.longValue,
                    onSource = activity.vm::setSwapSource,
                    onTarget = activity.vm::setSwapTarget,
                    onAmount = {
                        activity.vm.swap = activity.vm.swap.copy(amount = it, quote = null)
                    },
                    onRecipient = {
                        activity.vm.swap = activity.vm.swap.copy(recipient = it, quote = null)
                    },
                    onQuote = activity.vm::quoteSwap,
                    onBuy = activity.vm::startSwap,
                    onSell = activity.vm::sellSwap,
                    onCopyAddress = {
                        if (activity.vm.swap.usdcAddress.isEmpty()) {
                            // With no USDC address, nothing is copied and a toast says so.
                            activity.vm.setToast(
                                "Your USDC address is not ready yet. Nothing was copied.",
                            )
                        } else {
                            // The address is copied only when it is non-empty.
                            clipboard.setPrimaryClip(
                                android.content.ClipData.newPlainText(
                                    "USDC address",
                                    activity.vm.swap.usdcAddress,
                                ),
                            )
                            // As in the other copy actions, clipSeen takes the new clip's
                            // timestamp, or keeps its old value if no description is available.
                            activity.clipSeen = clipboard.primaryClipDescription
                                ?.timestamp ?: activity.clipSeen
                            // addressCopied is set only after the clipboard write.
                            activity.vm.swap = activity.vm.swap.copy(addressCopied = true)
                        }
                    },
                    onBack = { activity.vm.open(Screen.Home) },
                    onTopUp = {
                        if (activity.vm.swap.usdcAddress.isEmpty()) {
                            // Top-up uses the same empty-address guard and message as copying the
                            // address.
                            activity.vm.setToast(
                                "Your USDC address is not ready yet. Nothing was copied.",
                            )
                        } else {
                            // The same copy as onCopyAddress; the only difference is the final
                            // view-model call.
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText(
                                    "USDC address",
                                    activity.vm.swap.usdcAddress,
                                ),
                            )
                            activity.clipSeen = clipboard.primaryClipDescription
                                ?.timestamp ?: activity.clipSeen
                            // topUpStarted takes the place of setting addressCopied.
                            activity.vm.topUpStarted()
                        }
                    },
                    onRefresh = activity.vm::refreshSwap,
                    onSend = activity.vm::usdcSend,
                    onSendAmount = activity.vm::usdcSendAmount,
                    onConfirmSend = activity.vm::confirmUsdcSend,
                    onPasteRecipient = {
                        val clip = clipboard.primaryClip?.getItemAt(0)
                            ?.coerceToText(activity)?.toString()
                        if (!clip.isNullOrBlank()) {
                            // Non-blank pasted text becomes the USDC recipient through usdcSendTo.
                            activity.vm.usdcSendTo(clip)
                        } else {
                            // A missing clip or blank text shows a toast and does not change the
                            // recipient.
                            activity.vm.setToast("Nothing to paste: copy an Arc address first.")
                        }
                    },
                    onScanRecipient = activity::scanUsdcRecipient,
                    onConfirmed = {
                        activity.vm.swap = activity.vm.swap.copy(confirmed = it)
                    },
                )
            }
        }
    }

}
