package org.telnotix.wallet

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telnotix.PlataConnectionLog
import java.io.File
import java.time.Duration
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
class ShareLogCrashTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm
    private fun clip() = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    private fun home() {
        rule.onNodeWithText("Create a wallet").performClick()
        rule.waitUntil(20_000) { vm.screen == Screen.FirstBackup }
        rule.onNodeWithText("I saved them").performClick()
        rule.waitUntil(20_000) { vm.screen == Screen.Home }
    }

    private fun step(i: Int) = vm.share.steps[i].let { it.title + " — " + it.detail }

    /** The chooser closes and the wallet is in front again; the steps settle a moment later. */
    private fun backInFront() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Share the app: the chooser, the app picked in it (or none) and the steps; then Follow on X. */
    @Test
    fun shareAppStepsFollowTheChooser() {
        home()
        rule.onNodeWithText("SHARE APP").performScrollTo().performClick()
        rule.waitUntil(20_000) { vm.share.last == ShareAction.App }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val file = File(rule.activity.cacheDir, "share/Plata-1.56.apk")
        val sha = FileInputStream(file).use(::sha256Hex)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Check code (SHA-256): $sha"))
        assertEquals("File ready — Plata-1.56.apk, ${file.length() / 1000} KB", step(0))
        assertEquals("Check code — ${sha.take(8)}...${sha.takeLast(8)}", step(1))
        assertEquals("Pick WhatsApp or another app — null", step(2))
        // WhatsApp is picked: the chooser reports it, then the wallet comes back to the front
        shadowOf(rule.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.whatsapp"
            applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp"; nonLocalizedLabel = "WhatsApp" }
        })
        rule.activity.sendBroadcast(Intent(SHARE_CHOSEN).setPackage(rule.activity.packageName)
            .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.whatsapp", "com.whatsapp.Send")))
        shadowOf(Looper.getMainLooper()).idle()
        backInFront()
        assertEquals("Handed to WhatsApp — It sends the file from there.", step(2))
        // the chooser closed with nothing picked
        rule.onNodeWithText("SHARE APP").performScrollTo().performClick()
        rule.waitUntil(20_000) { vm.share.steps.size == 3 && step(2) == "Pick WhatsApp or another app — null" }
        shadowOf(rule.activity).clearNextStartedActivities()
        backInFront()
        assertEquals("Share closed — Nothing was sent.", step(2))
        rule.onNodeWithText("Share closed").assertExists()
        // Follow on X: the X app opens the page; on a phone where nothing can, the address is offered
        rule.onNodeWithText("FOLLOW ON X").performScrollTo().performClick()
        val x = shadowOf(rule.activity).nextStartedActivity
        assertEquals("com.twitter.android" to Uri.parse(X_LINK), x.`package` to x.data)
        assertEquals("Opened in X — Tap Follow there.", step(0))
        shadowOf(rule.activity.application).checkActivities(true)
        rule.onNodeWithText("FOLLOW ON X").performScrollTo().performClick()
        assertEquals("Nothing could open the link — Copy it and open it in X.", step(0))
        rule.onNodeWithText("COPY THE X ADDRESS").performScrollTo().performClick()
        assertEquals(X_LINK, clip())
    }

    /** The status mark opens the connection card; Copy log copies the report and counts its lines. */
    @Test
    fun copyLogCopiesTheReportAndSaysHowManyLines() {
        home()
        // a process writes its log where CrashReport.install said at its start (once per process: here, per test)
        PlataConnectionLog.keepIn(File(rule.activity.filesDir, "connection-log.jsonl").path)
        PlataConnectionLog.note("phone", "This phone has no internet: airplane mode or no signal")
        rule.onNodeWithText(homeStatus(vm.home).first).performClick()
        rule.waitUntil(20_000) { vm.home.connection != null && vm.home.connectionNote == null }
        rule.onNodeWithText("CONNECTION").assertExists()
        rule.onNodeWithText("PHONE  This phone has no internet: airplane mode or no signal").performScrollTo()
        rule.onNodeWithText("Copy log").performScrollTo().performClick()
        val text = clip()
        assertTrue(text, text.startsWith("CONNECTION LOG, Plata 1.56\n") && text.contains("Phone: This phone has no internet"))
        val lines = text.trimEnd().lines().size
        rule.onNodeWithText("Copied: $lines lines. Paste it in the chat.").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.waitUntil(5_000) { vm.home.connection == null }
    }

    /** A crash written last time shows at the next start; Copy copies it, OK clears it for good. */
    @Test
    fun theLastCrashShowsOnceAtTheNextStart() {
        val report = "app crash in thread main, version 1.56:\njava.lang.IllegalStateException: boom"
        CrashReport.file(rule.activity).writeText(report + "\n")
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Plata stopped last time").assertExists()
        rule.onNodeWithText(report).assertExists()
        rule.onNodeWithText("Copy").performClick()
        assertEquals(report, clip())
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Plata stopped last time").assertDoesNotExist()
        assertFalse(CrashReport.file(rule.activity).exists())
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Plata stopped last time").assertDoesNotExist()

        // Crashes gathered past 4000 characters: the newest, at the end, is the one kept.
        CrashReport.file(rule.activity).writeText("$report old\n".repeat(80) + "$report new\n")
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Copy").performClick()
        assertTrue(clip().endsWith("$report new"))
    }
}
