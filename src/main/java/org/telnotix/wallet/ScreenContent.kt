/*
 * Routes the wallet UI: one composable reads the current screen from the activity's view model and
 * draws the matching screen. It wires each screen's callbacks either to view-model methods or to
 * activity members. State flows one way: screens read values from the view model, and callbacks
 * write back new copies, usually clearing an error, which the next composition reads
 * again. Clipboard reads and writes go through the injected ClipboardManager, and several copy
 * actions store the new clip's timestamp in the activity's clipSeen. QR bitmaps are cached with
 * remember, keyed on the text they encode, and the swap branch keeps its own clock that ticks on a
 * timer.
 */
package org.telnotix.wallet

import android.content.ClipData
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
                activity.vm::createWallet,
                { activity.vm.screen = Screen.Restore },
                busy = activity.vm.creating,
                error = activity.vm.createError,
            )
            // FirstBackup and Backup draw the same screen with the same words and confirm
            // callback; only the boolean differs, true for this first-time branch.
            Screen.FirstBackup -> BackupScreen(activity.vm.words, true, activity.vm::closeBackup)
            Screen.Backup -> BackupScreen(activity.vm.words, false, activity.vm::closeBackup)
            // Each edit stores the new text and clears any earlier error, so a stale error
            // disappears as soon as the user types.
            Screen.Restore -> RestoreScreen(
                state = activity.vm.restore,
                onChange = {
                    activity.vm.restore = activity.vm.restore.copy(words = it, error = null)
                },
                onPaste = {
                    val clip = clipboard.primaryClip?.getItemAt(0)
                        ?.coerceToText(activity)?.toString()
                    if (!clip.isNullOrBlank()) {
                        // Only non-blank clipboard text replaces the field, and it is trimmed
                        // first; for example, a copied "word1 … word24" followed by a newline
                        // arrives without the newline.
                        activity.vm.restore =
                            activity.vm.restore.copy(words = clip.trim(), error = null)
                    } else {
                        // A missing clip or blank text lands here and leaves whatever the user
                        // already typed untouched.
                        activity.vm.toast = "Nothing to paste: copy your 24 words first."
                    }
                },
                onRestore = activity.vm::submitRestore,
                onBack = { activity.vm.screen = Screen.Welcome },
            )
            // Home carries the widest wiring: most callbacks are vm method references, others go
            // to activity members. onInstall does nothing while update.readyPath is null.
            // onCopyLink copies a fixed link and then shows a single share step already marked Done.
            Screen.Home -> GlassHome(
                state = activity.vm.home,
                onSend = { activity.vm.open(Screen.Send) },
                onReceive = { activity.vm.open(Screen.Receive) },
                onEarn = activity.vm::openEarn,
                onFaucet = activity.vm::faucet,
                onScanToPay = scanToPay,
                update = activity.vm.update,
                onUpdate = activity.vm::downloadUpdate,
                onInstall = {
                    activity.vm.update.readyPath?.let(activity::install)
                },
                onLock = activity::showWords,
                onAddress = activity.vm::openAddress,
                onBlock = activity.vm::openBlock,
                onClosePayment = activity.vm::closePayment,
                onRetryPayment = activity.vm::retryPayment,
                copiedRequest = activity.vm.copiedRequest,
                onPayCopied = activity.vm::payCopiedRequest,
                onDismissCopied = { activity.vm.copiedRequest = null },
                share = activity.vm.share,
                onFollow = activity::followOnX,
                onShareApp = activity::shareApp,
                onCopyLink = {
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("Plata on X", X_LINK),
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
                onSwap = activity.vm::openSwap,
                onStatus = activity.vm::toggleConnection,
                onCopyLog = {
                    val text = activity.vm.connectionText()
                    if (text != null) {
                        // The connection log is copied only when connectionText returns non-null;
                        // with null, the clipboard is left as it was and connectionCopied is not
                        // called.
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                "Plata connection log",
                                text,
                            ),
                        )
                        // Called after the clipboard write, with the same text that was copied.
                        activity.vm.connectionCopied(text)
                    }
                },
                offline = OfflineActions(
                    manage = activity.vm::openOfflineManage,
                    pay = activity::payNearbyStart,
                    receive = { activity.withNearby(activity.vm::openReceiveNearby) },
                ),
                // A partner never sees a pending invitation on the home screen.
                invitation = if (activity.vm.home.partner) null
                    else activity.vm.homeInvitation,
                onSeeInvitation = activity.vm::seeInvitation,
                onDismissInvitation = { activity.vm.homeInvitation = null },
            )
            // Editing the search clears the previous error; the heartbeat is a composable slot
            // filled by the activity's ExplorerFooter.
            Screen.Explorer -> ExplorerScreen(
                state = activity.vm.explorer,
                onSearch = {
                    activity.vm.explorer = activity.vm.explorer.copy(search = it, error = null)
                },
                onGo = activity.vm::search,
                onMine = activity.vm::openMine,
                onAddress = activity.vm::openAddress,
                onBack = { activity.vm.open(Screen.Home) },
                onBlock = activity.vm::openBlock,
                heartbeat = { activity.ExplorerFooter() },
            )
            // Block and address views share the one explorer state and go back through
            // closeExplorerPage, not straight to Home as the main explorer's back does.
            Screen.ExplorerBlock -> BlockScreen(
                state = activity.vm.explorer,
                onAddress = activity.vm::openAddress,
                onBack = activity.vm::closeExplorerPage,
            )
            // Same wiring as the block view: both hand address taps to openAddress.
            Screen.ExplorerAddress -> AddressScreen(
                state = activity.vm.explorer,
                onAddress = activity.vm::openAddress,
                onBack = activity.vm::closeExplorerPage,
            )
            // Earn builds a QR of the wallet address and passes a large set of actions, grouped
            // into AskActions, OfferActions, PickActions and InviteActions, plus the switches and
            // seat tools of the earn settings.
            Screen.Earn -> {
                // Keyed on the address, the bitmap is rebuilt only when the address changes, not
                // on every recomposition.
                val qr = remember(activity.vm.address) {
                    // An empty address gives a null QR instead of a code that encodes nothing.
                    if (activity.vm.address.isNotEmpty()) qrBitmap(activity.vm.address) else null
                }
                // Back from a settings page, the Earn screen says what the system allows now.
                val settingsPage = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult(),
                ) { activity.vm.backgroundAnswered() }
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
                    onBack = { activity.vm.open(Screen.Home) },
                    onVouchAnswer = { yes ->
                        // A pending vouch request is answered directly; otherwise
                        // a yes goes on to scan the other person's code.
                        if (activity.vm.earn.vouchTarget != null) {
                            activity.vm.answerRequestVouch(yes)
                        } else {
                            // answerVouch runs for both yes and no, before any scan starts.
                            activity.vm.answerVouch()
                            if (yes) {
                                // vouch receives the scanned address only after a yes.
                                activity.scan(activity.vm::vouch)
                            }
                        }
                    },
                    ask = AskActions(
                        activity.vm::openAsk,
                        { activity.vm.setAsk(name = it) },
                        { activity.vm.setAsk(contact = it) },
                        { activity.vm.setAsk(text = it) },
                        activity.vm::sendAsk,
                        activity.vm::closeAsk,
                    ),
                    offers = OfferActions(
                        activity.vm::toggleOffer,
                        { activity.vm.setOffer(nickname = it) },
                        { activity.vm.setOffer(region = it) },
                        activity.vm::saveOffer,
                        activity.vm::editOffer,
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
                        activity.vm::vouchRequest,
                        activity.vm::askDismissRequest,
                        activity.vm::dismissRequest,
                        activity.vm::cancelDismissRequest,
                    ),
                    pick = PickActions(
                        load = activity.vm::loadVolunteers,
                        pick = activity.vm::pickVolunteer,
                    ),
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
                                ClipData.newPlainText(
                                    "Founder code",
                                    code,
                                ),
                            )
                            // founderCodeCopied(true) runs only after a non-null code has been
                            // placed on the clipboard.
                            activity.vm.founderCodeCopied(true)
                        }
                    },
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
                        activity.vm::forgetInvitation,
                        activity.vm::openInviteCode,
                        activity.vm::setInviteCode,
                        activity.vm::inviteSomeone,
                        activity.vm::openInvitation,
                        activity.vm::askCancelInvitation,
                        activity.vm::cancelInvitation,
                        activity.vm::keepInvitation,
                        activity.vm::hideGift,
                    ),
                    onEarning = { on ->
                        activity.vm.saveEarn(activity.vm.earn.settings.copy(on = on))
                    },
                    onMobileData = activity.vm::setMobileData,
                    onConfirmMobileData = activity.vm::confirmMobileData,
                    onBattery = activity.vm::setBattery,
                    onConfirmBattery = activity.vm::confirmBattery,
                    onMakerDone = activity.vm::makerDone,
                    onOpenMaker = {
                        // The maker's own pages first, then this app's settings page.
                        val pages = makerScreens(activity.vm.earn.maker)
                            .map { (pkg, cls) -> Intent().setClassName(pkg, cls) to pkg } +
                            (Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")) to "app")
                        activity.vm.makerOpened(pages.firstOrNull { (page, _) ->
                            try { settingsPage.launch(page); true } catch (_: ActivityNotFoundException) { false }
                        }?.second)
                    },
                    onOtherWays = activity.vm::toggleOtherWays,
                    onLeave = activity.vm::leave,
                    onAskVouch = activity.vm::askVouch,
                    onShowCheckpoint = activity.vm::showCheckpoint,
                    onHideCheckpoint = activity.vm::hideCheckpoint,
                    onUseCheckpoint = { activity.scan(activity.vm::useCheckpoint) },
                    onPasteCheckpoint = {
                        activity.vm.useCheckpoint(
                            clipboard.primaryClip?.getItemAt(0)?.coerceToText(activity)?.toString().orEmpty(),
                        )
                    },
                    onMoveHere = activity.vm::moveHere,
                    onMakeFounderCode = activity.vm::makeFounderCode,
                )
            }
            // Invite shows a QR of the invitation link plus share, copy and register actions.
            Screen.Invite -> {
                val qr = remember(activity.vm.invite.code?.link) {
                    // A null code, a null link or an empty link all give a null QR; the bitmap is
                    // rebuilt only when the link changes.
                    activity.vm.invite.code?.link?.takeIf { it.isNotEmpty() }?.let { qrBitmap(it) }
                }
                InviteScreen(
                    s = activity.vm.invite,
                    qr = qr,
                    onSend = {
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
                                ClipData.newPlainText(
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
                    onRegister = activity.vm::registerInvitation,
                    onBack = activity.vm::closeInvite,
                )
            }
            // Receive shows a QR of a payment request built from the address and the typed amount,
            // plus copy, share and amount editing.
            Screen.Receive -> {
                // The request is rebuilt on every composition from the current address and the
                // amount passed through parsePhone.
                val request = paymentRequest(
                    address = activity.vm.address,
                    units = parsePhone(activity.vm.receive.amount),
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
                            ClipData.newPlainText(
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
                        activity.vm.toast = "Nothing to paste: copy an address or request first."
                    }
                },
                onScan = { activity.scan(activity.vm::openPaymentRequest) },
                onSend = activity::send,
                onBack = { activity.vm.open(Screen.Home) },
            )
            // Editing the amount clears the previous error; paying runs on the activity behind the
            // screen lock, and back closes through closeNearbyPay.
            Screen.NearbyPay -> NearbyPayScreen(
                s = activity.vm.nearbyPay,
                onAmount = {
                    activity.vm.nearbyPay = activity.vm.nearbyPay.copy(amount = it, error = null)
                },
                onPay = activity::payNearbyWithLock,
                onBack = activity.vm::closeNearbyPay,
            )
            // The typed amount goes to receiveAmount; showing the code starts the receiver.
            Screen.NearbyReceive -> NearbyReceiveScreen(
                s = activity.vm.nearbyReceive,
                qr = remember(activity.vm.nearbyReceive.qr) {
                    // The QR text is read from the current nearbyReceive state inside the remember
                    // block, which reruns only when that text changes.
                    val text = activity.vm.nearbyReceive.qr
                    // An empty string gives a null QR.
                    if (text.isNotEmpty()) qrBitmap(text) else null
                },
                onBack = { activity.vm.closeReceiveNearby() },
                onAmount = activity.vm::receiveAmount,
                onShowCode = activity.vm::showReceiveCode,
            )
            // The scanner result goes to startNearbyPay; a tapped code goes to pickNearby.
            Screen.NearbyFind -> NearbyFindScreen(
                s = activity.vm.nearbyFind,
                onPick = activity.vm::pickNearby,
                onScan = { activity.scan(activity.vm::startNearbyPay) },
                onBack = { activity.vm.closeNearbyFind() },
            )
            // A missing offline status defaults to OfflineStatus() and missing units to 0. online
            // is false while payingOffline is true.
            Screen.OfflineManage -> OfflineManageScreen(
                s = activity.vm.offlineManage,
                status = activity.vm.offlineStatus ?: OfflineStatus(),
                freeUnits = activity.vm.home.units ?: 0L,
                online = !activity.vm.payingOffline,
                onChoose = activity.vm::chooseOffline,
                onAdd = {
                    val s = activity.vm.offlineStatus ?: OfflineStatus()
                    val most = maxOfflineSpend(
                        activity.vm.home.units ?: 0L,
                        offlineHeld(s, activity.vm.home.bondUnits),
                    )
                    // Nothing is set aside below 10 000 units.
                    if (most >= OFFLINE_MIN_UNITS) {
                        // The chosen amount is resolved against the limit most by offlineChosen
                        // before it is set aside. For example, if maxOfflineSpend gives 9 999,
                        // tapping does nothing; at 10 000 or more, setAsideOffline runs.
                        activity.vm.setAsideOffline(
                            offlineChosen(activity.vm.offlineManage.chosen, most),
                        )
                    }
                },
                onStop = activity.vm::stopOffline,
                onBack = { activity.vm.open(Screen.Home) },
                lockedUnits = activity.vm.home.bondUnits,
            )
            // left defaults to 0 when there is no status. Got it calls offlineFirstDone before
            // openNearbyFind, so the first-time flag is set before the next screen opens.
            Screen.OfflineFirst -> OfflineFirstTime(
                left = activity.vm.offlineStatus?.left ?: 0L,
                onGotIt = {
                    activity.vm.offlineFirstDone()
                    activity.vm.openNearbyFind()
                },
                onBack = { activity.vm.open(Screen.Home) },
            )
            // The admin content comes from Admin; closing always returns to Home.
            Screen.Admin -> Admin.Content(
                showing = activity.vm.adminNetworkFirst,
                onBack = { activity.vm.open(Screen.Home) },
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
                // Amount and price edits go straight into the swap state as typed.
                SwapScreen(
                    state = activity.vm.swap,
                    nowMs = nowState.longValue,
                    onTab = activity.vm::swapTab,
                    onTake = activity.vm::takeOffer,
                    onAmount = {
                        activity.vm.swap = activity.vm.swap.copy(amount = it)
                    },
                    onPrice = {
                        activity.vm.swap = activity.vm.swap.copy(price = it)
                    },
                    onPost = activity.vm::postOffer,
                    onWithdraw = activity.vm::withdrawOffer,
                    onCancel = activity.vm::cancelSwap,
                    onCopyAddress = {
                        if (activity.vm.swap.usdcAddress.isEmpty()) {
                            // With no USDC address, nothing is copied and a toast says so.
                            activity.vm.toast =
                                "Your USDC address is not ready yet. Nothing was copied."
                        } else {
                            // The address is copied only when it is non-empty.
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText(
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
                            activity.vm.toast =
                                "Your USDC address is not ready yet. Nothing was copied."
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
                    onSendOpen = activity.vm::usdcSendOpen,
                    onSendTo = activity.vm::usdcSendTo,
                    onSendAmount = activity.vm::usdcSendAmount,
                    onSendAll = activity.vm::usdcSendAll,
                    onPasteTo = {
                        val clip = clipboard.primaryClip?.getItemAt(0)
                            ?.coerceToText(activity)?.toString()
                        if (!clip.isNullOrBlank()) {
                            // Non-blank pasted text becomes the USDC recipient through usdcSendTo.
                            activity.vm.usdcSendTo(clip)
                        } else {
                            // A missing clip or blank text shows a toast and does not change the
                            // recipient.
                            activity.vm.toast = "Nothing to paste: copy an Arc address first."
                        }
                    },
                    onSend = activity::usdcSendWithLock,
                    onKeepOpen = {
                        activity.vm.swap = activity.vm.swap.copy(keepOpen = it)
                    },
                )
            }
        }
    }

}
