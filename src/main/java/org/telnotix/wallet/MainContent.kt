/*
 * Composable root that reads the activity's view model on each recomposition and layers app-wide
 * behaviour over the navigation content. It starts a backup-related effect keyed on whether a
 * backup or restore screen is showing. It also routes the system back gesture to the matching
 * close call and can show three dialogs: a crash report, a no-lock warning and release notes.
 * Finally it works out which navigation tab to highlight and provides the resulting NavActions, or
 * null, to MainNavContent through LocalNav.
 */
package org.telnotix.wallet

import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

internal class MainContent(private val activity: MainActivity, private val lastCrash: String?, private val clipboard: ClipboardManager, private val scanToPay: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val inBackup = activity.vm.screen == Screen.Backup ||
            activity.vm.screen == Screen.FirstBackup ||
            activity.vm.screen == Screen.Restore
        // Keyed on inBackup only, so the block from backupEffect is launched again only when the
        // flag changes, for example going from Home to Backup, and not on other recompositions.
        LaunchedEffect(inBackup, backupEffect(inBackup, activity))
        // On Home, Welcome and FirstBackup the handler is disabled and back goes to the system;
        // every other screen intercepts it below.
        val handleBack = activity.vm.screen !in setOf(Screen.Home, Screen.Welcome, Screen.FirstBackup)
        BackHandler(handleBack) {
            when (activity.vm.screen) {
                Screen.ExplorerAddress, Screen.ExplorerBlock -> activity.vm.closeExplorerPage()
                // Restore has no close call here; it goes straight back to Welcome by setting the
                // screen.
                Screen.Restore -> activity.vm.screen = Screen.Welcome
                Screen.Backup -> activity.vm.closeBackup()
                Screen.NearbyReceive -> activity.vm.closeReceiveNearby()
                Screen.NearbyFind -> activity.vm.closeNearbyFind()
                Screen.NearbyPay -> activity.vm.closeNearbyPay()
                Screen.Invite -> activity.vm.closeInvite()
                else -> activity.vm.open(Screen.Home)
            }
        }
        // The state is seeded from lastCrash once and survives recompositions; the dialog shows
        // while it holds a non-null message.
        val crashState = remember { mutableStateOf(lastCrash) }
        val crashMessage = crashState.value
        if (crashMessage != null) {
            // With an empty dismiss handler, outside taps and back leave this dialog open.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = ConfirmCrash(activity, crashState),
                dismissButton = CopyCrash(clipboard, crashMessage),
                title = CrashTitle(),
                text = CrashText(crashMessage)
            )
        }
        if (activity.vm.wordsWithoutLock) {
            // Dismissing this dialog clears the flag and sets a toast saying nothing was shown.
            AlertDialog(
                onDismissRequest = {
                    activity.vm.wordsWithoutLock = false
                    activity.vm.toast = "Nothing was shown."
                },
                confirmButton = WordsConfirm(activity),
                dismissButton = WordsDismiss(activity),
                title = NoLockTitle(),
                text = NoLockText()
            )
        }
        val appRelease = activity.vm.update.whatsNew
        if (appRelease != null) {
            AlertDialog(
                onDismissRequest = WhatsNewDismiss(activity.vm),
                confirmButton = WhatsNewConfirm(activity),
                title = WhatsNewTitle(appRelease),
                text = WhatsNewText(appRelease)
            )
        }
        val screen = activity.vm.screen
        // Tab highlighted for the current screen
        val tab: NavTab? = when (screen) {
            // Explorer pages keep Wallet lit when opened from the wallet.
            Screen.ExplorerBlock, Screen.ExplorerAddress -> if (activity.vm.explorerPageInWallet) NavTab.Wallet else NavTab.Explorer
            Screen.Home, Screen.Send, Screen.Receive, Screen.Swap -> NavTab.Wallet
            Screen.Earn -> NavTab.Earn
            Screen.Explorer -> NavTab.Explorer
            Screen.Admin -> NavTab.Admin
            else -> null
        }
        // A null tab means LocalNav gets null. Otherwise picking a tab calls the matching open
        // method, and Admin is opened with false.
        val actions = if (tab == null) null else NavActions(tab) { t ->
            when (t) {
                NavTab.Wallet -> activity.vm.open(Screen.Home)
                NavTab.Earn -> activity.vm.openEarn()
                NavTab.Explorer -> activity.vm.openExplorer()
                NavTab.Admin -> activity.vm.openAdmin(false)
            }
        }
        // The actions are provided through LocalNav to everything composed inside MainNavContent.
        CompositionLocalProvider(LocalNav provides actions, content = MainNavContent(activity, clipboard, scanToPay))
    }
}
