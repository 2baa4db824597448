/*
 * Drives MainActivity under Robolectric on a 400x800 dp screen through finding, downloading,
 * checking and installing an app release, and through the one-time notes of a new version. publish
 * puts a release on the network through PlataFounder before the app looks, and newWallet taps
 * through wallet creation to the home screen. Each test then waits on the activity's vm state and
 * checks the shown text, the posted notification or the started intent. Bytes come from seeded
 * Random, so each run publishes the same file. Bytes of the same size from another seed make a
 * file that differs only in content.
 */
package org.telnotix.wallet

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.telnotix.AppRelease
import org.telnotix.PlataFounder
import org.telnotix.PlataNode
import org.telnotix.PlataUpdates

/** A release on the network is found, downloaded, checked and installed; what's new once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class UpdateTest {
    /**
     * The rule owns the activity. vm and app below are getters read through it on each use, so
     * they follow whatever activity the rule holds at that moment.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm
    private val app get() = rule.activity.application

    /** The founder puts a release on the stand-in network. */
    private fun publish(code: Int, name: String, bytes: ByteArray, notes: List<String>) {
        // The key file and the APK are rewritten on each call, so a second publish (1.58 in the
        // damaged-release test) reuses the same two paths with new bytes.
        val key = File(app.filesDir, "release-key.json").apply { writeText("{\"key\":\"test\"}") }
        val apk = File(app.filesDir, "published.apk").apply { writeBytes(bytes) }
        // Any result other than Done fails the test at once, before the app is asked to find
        // anything.
        assertEquals(PlataFounder.PublishResult.Done, PlataFounder.publish(vm.genesisPath, Network.relays(app), key.path,
            apk.path, code, name, notes, File(app.filesDir, "publish.progress").path))
    }

    private fun newWallet() {
        rule.onNodeWithText("Create a wallet").performClick()
        rule.untilRealTime { vm.screen == Screen.FirstBackup }
        rule.onNodeWithText("I saved them").performClick()
        rule.untilRealTime { vm.screen == Screen.Home && vm.address.isNotEmpty() }
    }

    @Test
    fun aNewerReleaseIsFoundDownloadedCheckedAndHandedToTheInstaller() {
        // These 3,000,000 bytes are what the notification below reports as 3 MB.
        val bytes = Random(1).nextBytes(3_000_000)
        publish(157, "1.57", bytes, listOf("Faster sync", "New look"))
        newWallet()
        rule.untilRealTime { vm.update.available != null }
        rule.onNodeWithText("Plata 1.57 is out").assertExists()
        rule.onNodeWithText("\u2022 Faster sync").assertExists()
        // single() fails unless exactly one notification has been posted.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Plata 1.57 is out", shadowOf(notice).contentTitle)
        assertEquals("Tap to update (3 MB).", shadowOf(notice).contentText)

        rule.onNodeWithText("Update").performClick()
        rule.untilRealTime { vm.update.readyPath != null }
        rule.onNodeWithText("Plata 1.57 is ready").assertExists()
        // The downloaded file is the published one.
        assertEquals(PlataUpdates.SelfCheck.Same, PlataUpdates(vm.genesisPath, Network.relays(app)).verifyOwn(vm.update.readyPath!!, 157))

        // Grants the right to request package installs before Install is tapped.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Install").performClick()
        // The intent that the Install tap started; if none was started this is null, and the next
        // line fails.
        val installer = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun aDamagedReleaseIsRefusedAlsoBesideASeatAndANewerReleaseTakesItsPlace() {
        // Seed 1 here and seed 3 in the replacement below give different 1000-byte contents.
        publish(157, "1.57", Random(1).nextBytes(1000), emptyList())
        newWallet()
        rule.untilRealTime { vm.update.available != null }
        // The file on the network is changed (its size kept): it is not the published one, so the download is refused.
        File(File(vm.genesisPath).parentFile, "net/releases/app-157.apk").writeBytes(Random(3).nextBytes(1000))
        // The phone's seat runs a pass: it keeps no copy of that file beside the seat either.
        val node = PlataNode.start(Earn.seatDir(app).path, Earn.relays(app))!!
        // The node is stopped only after status.json appears in the seat folder, which marks the
        // end of its pass.
        rule.untilRealTime { File(Earn.seatDir(app), "status.json").exists() }
        node.stop()
        rule.onNodeWithText("Update").performClick()
        rule.untilRealTime { vm.update.message != null }
        // A refused download shows the same message as an unanswered network, and no Install
        // button appears.
        rule.onNodeWithText("The network did not answer. Tap Update again in a minute.").assertExists()
        rule.onNodeWithText("Install").assertDoesNotExist()
        // 1.58 comes out meanwhile: the download of 1.57 is refused and 1.58 is offered instead.
        publish(158, "1.58", Random(2).nextBytes(1000), emptyList())
        rule.onNodeWithText("Update").performClick()
        // The same Update tap now ends with 1.58 offered rather than with another refusal message.
        rule.untilRealTime { vm.update.available?.versionCode == 158 }
        rule.onNodeWithText("Plata 1.58 is out").assertExists()
    }

    @Test
    fun noReleaseLeavesNoCardAndWhatsNewShowsOnce() {
        newWallet()
        // Waits until nextUpdateCheckAt is above zero before asserting that nothing is offered.
        rule.untilRealTime { vm.nextUpdateCheckAt > 0 }
        assertNull(vm.update.available)
        rule.onNodeWithText("Update").assertDoesNotExist()

        // The previous version staged this one: its first start shows the notes, once.
        WhatsNew.remember(app, AppRelease(156, "1.56", listOf("Invitations", "Faster sync"), 1))
        // Each launch is closed by use. This first one shows the notes remembered above and
        // dismisses them with OK.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("What's new in 1.56").assertExists()
            rule.onNodeWithText("\u2022 Invitations\n\u2022 Faster sync").assertExists()
            rule.onNodeWithText("OK").performClick()
            rule.onNodeWithText("What's new in 1.56").assertDoesNotExist()
        }
        // A later launch has no whatsNew left, so the notes show only once.
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity { a -> assertNull(a.vm.update.whatsNew) } }
    }

    @Test
    fun aChangedCopyShowsTheWarning() {
        publish(156, "1.56", Random(2).nextBytes(1000), emptyList())
        // The installed copy's path now points at seed-3 bytes, while the release published above
        // holds seed-2 bytes of the same size.
        app.applicationInfo.sourceDir = File(app.filesDir, "installed.apk").apply { writeBytes(Random(3).nextBytes(1000)) }.path
        newWallet()
        rule.untilRealTime { vm.update.notGenuine }
        rule.onNodeWithText(NOT_GENUINE_TITLE).assertExists()
    }
}
