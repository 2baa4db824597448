/*
 * The activity builds the Compose UI around WalletViewModel and carries out the phone-side work
 * the UI asks for: QR scanning, screen-lock confirmation, Bluetooth setup, installing and sharing
 * the app file, and opening links. Each result launcher is registered when the activity is
 * constructed and paired with a nullable callback field. The public method sets that field just
 * before launching, so the result handler runs whatever was stored last. Results and events go
 * back into the view model, which holds the state. The top-level functions at the end build
 * composable pieces and effects for the dialogs that MainContent shows.
 */
package org.telnotix.wallet

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.telnotix.AppRelease

/** The launcher activity: holds the view model, shows MainContent and does the phone's part for it. */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate keeps the model across configuration changes; the helper composables
     * below reach it through activity.vm.
     */
    val vm: WalletViewModel by viewModels()

    /** The timestamp of the last clip seen, the app's own copies included, so a clip is offered once. */
    var clipSeen = 0L

    /**
     * Whatever the user answers, the view model is told only that the question was asked.
     */
    val notifications: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { vm.notificationsAnswered(asked = true) }

    /**
     * Set by scan just before launching, so a later scan replaces it and only the newest caller
     * gets the text.
     */
    private var scanned: ((String) -> Unit)? = null
    /**
     * The SCAN_RESULT extra is passed on only when the scanner finished with RESULT_OK and
     * returned text; a cancel does nothing.
     */
    private val scanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringExtra("SCAN_RESULT")?.takeIf { r.resultCode == RESULT_OK }?.let { scanned?.invoke(it) }
    }

    /**
     * The step waiting for the screen lock, stored by withLock and run only when the confirmation
     * returns RESULT_OK.
     */
    private var approved: (() -> Unit)? = null
    private val approval = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) approved?.invoke()
    }

    /**
     * Stored by withNearby; it runs at once when Bluetooth is already on, or after the user agrees
     * to turn it on.
     */
    private var nearby: (() -> Unit)? = null
    private val bluetoothOn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) nearby?.invoke()
    }
    /**
     * Every requested permission must be granted before Bluetooth is checked; a single denial ends
     * the flow without a message.
     */
    private val nearbyAllowed = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.all { it }) withBluetooth()
    }

    /**
     * True from the moment the chooser is started until the next onResume, which tells the view
     * model that the share sheet closed.
     */
    private var sharing = false
    /**
     * Receives the broadcast the chooser sends when an app is picked, and reports that app's
     * label, or "an app" when no component came with it.
     */
    private val shareChosen = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val chosen = i.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, android.content.ComponentName::class.java)
            vm.shareChosen(chosen?.let { packageManager.getApplicationLabel(packageManager.getApplicationInfo(it.packageName, 0)).toString() } ?: "an app")
        }
    }

    /** Approved units and address of the payment waiting for the screen lock. */
    private var sendApproved: Pair<Long, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReport.install(this)
        val lastCrash = CrashReport.last(this)
        val clipboard = getSystemService(ClipboardManager::class.java)!!
        // Not exported, so outside apps cannot send to it; the PendingIntent in shareApp targets
        // this package. It is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, shareChosen, IntentFilter(SHARE_CHOSEN), ContextCompat.RECEIVER_NOT_EXPORTED)
        setContent {
            // MainContent returns a composable that is invoked at once; its trailing lambda is the
            // scan-to-pay action, which scans and hands the text to openPaymentRequest.
            PhoneTheme { MainContent(this, lastCrash, clipboard) { scan(vm::openPaymentRequest) }() }
            val toast = vm.toast
            // Keyed on the message, so each new toast shows once; clearing it afterwards lets the
            // same text show again later.
            LaunchedEffect(toast) {
                if (toast != null) {
                    Toast.makeText(this@MainActivity, toast, Toast.LENGTH_LONG).show()
                    vm.toast = null
                }
            }
        }
        // Passes whether earning is switched on in the saved settings.
        KeepAlive.started(this, wanted = Earn.settings(this).on)
        AppUpdates.clearIfInstalled(this)
        // The launching intent is handled here and later ones in onNewIntent, so both paths reach
        // the same extras.
        opened(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        opened(intent)
    }

    private fun opened(i: Intent?) {
        // Two independent boolean extras: OPEN_EARN calls openEarn and KEEP_RUNNING shows the
        // maker guide; both can act on one intent.
        if (i?.getBooleanExtra("org.telnotix.wallet.OPEN_EARN", false) == true) vm.openEarn()
        if (i?.getBooleanExtra("org.telnotix.wallet.KEEP_RUNNING", false) == true) vm.showMakerGuide()
    }

    override fun onResume() {
        super.onResume()
        vm.inFront = true
        // Coming back from the chooser resumes the activity, so the view model learns here that
        // the share flow ended, whether or not an app was picked.
        if (sharing) { sharing = false; vm.shareClosed() }
    }

    override fun onPause() {
        vm.inFront = false
        super.onPause()
    }

    override fun onDestroy() {
        unregisterReceiver(shareChosen)
        super.onDestroy()
    }

    /** Only the focused app may read the clipboard: a clip not seen before is offered to the wallet. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The clip timestamp identifies a clip: one stamped 1000 is read once, and when focus
        // returns with the stamp still 1000 the method stops here.
        if (!hasFocus) return
        val clipboard = getSystemService(ClipboardManager::class.java) ?: return
        val stamp = clipboard.primaryClipDescription?.timestamp ?: return
        if (stamp == clipSeen) return
        clipSeen = stamp
        // Only the first item of the clip is read, coerced to text; the same text goes to both
        // view-model checks.
        val text = clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString() ?: return
        vm.clipboardText(text)
        vm.clipboardInvitation(text)
    }

    /** Scans a QR code with the phone's scanner app and hands its text on. */
    fun scan(onResult: (String) -> Unit) {
        scanned = onResult
        try {
            // Uses the ZXing scan action; with no app to handle it the launch throws and the user
            // is told to paste instead.
            scanner.launch(Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"))
        } catch (_: ActivityNotFoundException) {
            vm.toast = "No QR scanner on this phone. Paste the text instead."
        }
    }

    /** Runs [block] once Bluetooth may be used and is on. */
    fun withNearby(block: () -> Unit) {
        nearby = block
        nearbyAllowed.launch(nearbyPermissions())
    }

    private fun withBluetooth() {
        // Three answers: null means the phone has no Bluetooth, false that it is off (the user is
        // asked to enable it), and true that the stored step can run now.
        when (bluetoothState(this)) {
            null -> vm.toast = "This phone has no Bluetooth."
            false -> bluetoothOn.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            true -> nearby?.invoke()
        }
    }

    /** Installs the downloaded update, or opens the setting that allows it. */
    fun install(path: String) {
        // Without permission to install from this app, the user is sent to the per-app setting,
        // and install must be called again afterwards.
        if (!packageManager.canRequestPackageInstalls()) {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        // The file is exposed through the FileProvider authority FILES, and read permission is
        // granted to the installer that opens it.
        val uri = FileProvider.getUriForFile(this, FILES, File(path))
        startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    @Composable
    fun ExplorerFooter() {
        HeartbeatPanel(this).Content()
    }

    /** Shares this app's own file, with its SHA-256 in the text. */
    fun shareApp() {
        // appToShare suspends, so the work runs in lifecycleScope and is dropped if the activity
        // is destroyed; a null result ends it without a message.
        lifecycleScope.launch {
            val f = vm.appToShare() ?: return@launch
            val uri = FileProvider.getUriForFile(this@MainActivity, FILES, f.file)
            val send = Intent(Intent.ACTION_SEND).setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, shareText(f.versionName, f.sha))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The chooser fires this broadcast when an app is chosen; FLAG_MUTABLE lets the system
            // add EXTRA_CHOSEN_COMPONENT, which shareChosen reads.
            val chosen = android.app.PendingIntent.getBroadcast(
                this@MainActivity, 0, Intent(SHARE_CHOSEN).setPackage(packageName),
                android.app.PendingIntent.FLAG_MUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Reported and flagged before the chooser starts, so the onResume that follows it sees
            // sharing set.
            vm.shareOpened(f)
            sharing = true
            startActivity(Intent.createChooser(send, null, chosen.intentSender))
        }
    }

    /** Opens the Plata page on X: in the X app, else in a browser. */
    fun followOnX() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(X_LINK))
        // Tries the X app first, then any app for the link; the result picks the steps shown, and
        // copying is offered only when nothing opened.
        val opened = when {
            tryStart(Intent(link).setPackage(X_APP)) -> FollowOpened.XApp
            tryStart(link) -> FollowOpened.Other
            else -> FollowOpened.Nothing
        }
        vm.showShareSteps(ShareAction.Follow, followSteps(opened), offerCopy = opened == FollowOpened.Nothing)
    }

    /**
     * Only a missing handler becomes false; other exceptions from startActivity still propagate.
     */
    private fun tryStart(i: Intent): Boolean = try { startActivity(i); true } catch (_: ActivityNotFoundException) { false }

    /** Shows the backup words after the screen lock; a phone with none asks first. */
    fun showWords() {
        // With a secure lock the words open only after confirmation; without one, wordsWithoutLock
        // raises the No screen lock dialog whose buttons are built below.
        if (locked()) withLock("Show your backup words") { vm.showBackup() } else vm.wordsWithoutLock = true
    }

    /** Sends the typed payment, after the screen lock when the phone has one. */
    fun send() {
        // A failed parse or a phone without a secure lock skips the confirmation and leaves the
        // checks to submit.
        val units = parsePhone(vm.send.amount)
        if (!locked() || units == null) { vm.submit(); return }
        // The parsed units and trimmed address are kept for sendWithLock, which passes them to
        // submit with locked set.
        sendApproved = units to vm.send.address.trim()
        withLock("Send ${formatPhone(units)} PLATA", SendWithLockRef(this))
    }

    fun sendWithLock() {
        vm.submit(locked = true, approved = sendApproved)
    }

    /** Looks for phones to pay nearby once Bluetooth may be used; the first time, the screen that explains it. */
    fun payNearbyStart() {
        withNearby { if (vm.offlineFirstSeen) vm.openNearbyFind() else vm.open(Screen.OfflineFirst) }
    }

    /** Pays the phone found nearby, after the screen lock when the phone has one. */
    fun payNearbyWithLock() {
        // A problem with the amount is written into the nearby state as its error and nothing is
        // paid.
        vm.nearbyAmountProblem()?.let { vm.nearbyPay = vm.nearbyPay.copy(error = it); return }
        if (locked()) withLock("Pay nearby") { vm.payNearby() } else vm.payNearby()
    }

    /** Sends USDC, after the screen lock when the phone has one. */
    fun usdcSendWithLock() {
        if (locked()) withLock("Send USDC") { vm.usdcSend() } else vm.usdcSend()
    }

    /**
     * A missing keyguard service counts as not locked.
     */
    private fun locked(): Boolean = getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    @Suppress("DEPRECATION")
    private fun withLock(title: String, then: () -> Unit) {
        // When no confirmation intent can be made, the step runs at once without asking.
        val ask = getSystemService(KeyguardManager::class.java)?.createConfirmDeviceCredentialIntent(title, null) ?: return then()
        // Only one step can wait at a time: a new withLock replaces the one stored before.
        approved = then
        approval.launch(ask)
    }

    companion object {
        /** The FileProvider authority of the manifest. */
        const val FILES = "org.telnotix.wallet.files"
    }
}

/** While the words are on screen (backup and restore), the window may not be captured. */
internal fun backupEffect(inBackup: Boolean, activity: MainActivity): suspend CoroutineScope.() -> Unit = {
    if (inBackup) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
}

/**
 * Clears the stored report and the shown state together, so the dialog closes.
 */
internal fun ConfirmCrash(activity: MainActivity, crash: MutableState<String?>): @Composable () -> Unit = {
    TextButton(onClick = { CrashReport.clear(activity); crash.value = null }) { Text("OK") }
}

/**
 * Copies the crash message as plain text labelled "Plata crash".
 */
internal fun CopyCrash(clipboard: ClipboardManager, message: String): @Composable () -> Unit = {
    TextButton(onClick = { clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Plata crash", message)) }) { Text("Copy") }
}

internal fun CrashTitle(): @Composable () -> Unit = { Text("Plata stopped last time") }

internal fun CrashText(message: String): @Composable () -> Unit = { Text(message) }

/**
 * The flag that raised this dialog is cleared before the words are shown, so the dialog closes.
 */
internal fun WordsConfirm(activity: MainActivity): @Composable () -> Unit = {
    TextButton(onClick = { activity.vm.wordsWithoutLock = false; activity.vm.showBackup() }) { Text("Show") }
}

internal fun WordsDismiss(activity: MainActivity): @Composable () -> Unit = {
    TextButton(onClick = { activity.vm.wordsWithoutLock = false; activity.vm.toast = "Nothing was shown." }) { Text("Cancel") }
}

internal fun NoLockTitle(): @Composable () -> Unit = { Text("No screen lock") }

internal fun NoLockText(): @Composable () -> Unit = {
    Text("This phone has no screen lock, so anyone holding it could see your 24 words. Show them anyway?")
}

/**
 * Returns a plain callback, unlike the composable builders around it.
 */
internal fun WhatsNewDismiss(model: WalletViewModel): () -> Unit = { model.dismissWhatsNew() }

internal fun WhatsNewConfirm(activity: MainActivity): @Composable () -> Unit = {
    TextButton(onClick = { activity.vm.dismissWhatsNew() }) { Text("OK") }
}

internal fun WhatsNewTitle(release: AppRelease): @Composable () -> Unit = { Text("What's new in ${release.versionName}") }

internal fun WhatsNewText(release: AppRelease): @Composable () -> Unit = { NotesContent(release)() }

/** The screen under the tabs: the router. */
internal fun MainNavContent(activity: MainActivity, clipboard: ClipboardManager, scanToPay: () -> Unit): @Composable () -> Unit = {
    ScreenContent(activity, clipboard, scanToPay).Content()
}

/** Opens a WhatsApp chat with a number, preferring the Business app. Returns which app opened it. */
fun openWhatsApp(activity: Activity, number: String): String? {
    // Only digits go into the wa.me link: "+1 (555) 010-0000" becomes 15550100000.
    val digits = number.filter { it.isDigit() }
    val url = Uri.parse("https://wa.me/$digits")
    // The Business app is tried first; the first start that does not throw wins, and null means
    // neither app opened the chat.
    for ((pkg, name) in listOf("com.whatsapp.w4b" to "WhatsApp Business", "com.whatsapp" to "WhatsApp")) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, url).setPackage(pkg))
            return name
        } catch (_: ActivityNotFoundException) {}
    }
    return null
}
