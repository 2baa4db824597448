/*
 * Drives the Earn tab through the Compose UI on a Robolectric phone after a founder is restored.
 * founderOnEarn restores founder 0, waits for Home to have a balance, may move the seat into the
 * app's seat folder, then opens Earn and waits for a seat stage. Switches are found by index and
 * clicked, and each test checks the text on screen and the settings Earn saved. One test starts
 * and stops the node service by hand. The other covers the confirmation dialogs, the maker's guide
 * with its activity results, alerts and the boot receiver.
 */
package org.telnotix.wallet

import android.app.Activity
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Earn settings and the node service, on a restored founder's phone. */
@RunWith(RobolectricTestRunner::class)
class EarnSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Getters, so they are read on each use, after the rule has started the activity, not once
     * when the test class is built.
     */
    private val vm get() = rule.activity.vm
    private val app get() = rule.activity.application

    /** The switches in order: Earning, Mobile data, On battery, Alerts. */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo()

    /**
     * With seatHere the seat moves into Earn.seatDir, so the node runs on this phone. Otherwise it
     * stays where the restore left it. The last wait accepts either seat stage, so both choices
     * end on the Earn tab.
     */
    private fun founderOnEarn(seatHere: Boolean) {
        rule.restoreFounder(0)
        // units becomes non-null only after the balance has been read, so the restore is complete
        // before the seat is moved.
        rule.until { vm.screen == Screen.Home && vm.home.units != null }
        if (seatHere) vm.wallet.moveSeat(Earn.seatDir(app).path)
        rule.earnTab().performClick()
        rule.until { vm.earn.stage is SeatStage.Seated || vm.earn.stage is SeatStage.SeatedElsewhere }
    }

    @Test
    fun earningOnRunsTheNodeAndTheLineFollowsTheSwitches() {
        founderOnEarn(seatHere = true)
        // "Starting..." shows before any service runs. Robolectric records a started service but
        // does not create it, so the test starts it with runService. status.json in the seat
        // folder marks that the node has written its state.
        switch(0).performClick()
        rule.text("Starting...").assertExists()
        val service = rule.runService(EarnService::class.java)
        rule.until { File(Earn.seatDir(app), "status.json").exists() }
        // Robolectric's network is metered: without mobile data the node waits for Wi-Fi.
        rule.see("Paused: waiting for Wi-Fi")
        // Mobile data first asks through a warning. The setting is saved as true only after "Use
        // mobile data" is tapped, and then the line changes from waiting for Wi-Fi to "Earning
        // now".
        switch(1).performClick()
        rule.text(mobileDataWarning(null, 0)).assertExists()
        rule.text("Use mobile data").performClick()
        assertTrue(Earn.settings(app).mobileData)
        rule.see("Earning now")

        switch(0).performClick()
        rule.text("Stopping...").assertExists()
        // A second start command (flags 0, start id 2) reaches the service with earning off. The
        // service then stops itself, the line reads "Off" and no start time is kept.
        service.startCommand(0, 2)
        rule.until { shadowOf(service.get()).isStoppedBySelf }
        assertEquals("Off", Earn.line(app))
        assertNull(Earn.startedAt(app))
        rule.see("Off")
        service.destroy()
    }

    @Test
    fun confirmationsTheMakerGuideAlertsAndARestartAtBoot() {
        // A daily cap of 300 MB is saved before the screen runs, so the check after the battery
        // switch can show that the save kept it.
        Earn.save(app, EarnSettings(dataCapMb = 300))
        founderOnEarn(seatHere = false)
        switch(2).performClick()
        rule.text(BATTERY_WARNING).assertExists()
        rule.text("Not now").performClick()
        assertFalse(Earn.settings(app).battery)
        switch(2).performClick()
        rule.text("Earn on battery").performClick()
        assertTrue(Earn.settings(app).battery)
        // The daily cap set before is read back, so this save keeps it.
        assertEquals(300, Earn.settings(app).dataCapMb)

        // The "keep it running" notice opens the maker's guide; its page is this app's settings here.
        rule.runOnUiThread { vm.showMakerGuide() }
        // The shadow activity catches the intent started for a result and hands a result back to
        // the app.
        val activity = shadowOf(rule.activity)
        rule.text("Open settings").performClick()
        val page = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.intent.action)
        rule.text("Opened Plata's settings. Look for Battery.").assertExists()
        // Both results are RESULT_CANCELED, yet the text differs. It follows the power manager:
        // first not ignoring battery optimisation ("Nothing changed."), then ignoring it ("Done:
        // ...").
        activity.receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        rule.text("Nothing changed.").assertExists()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        rule.text("Open settings").performClick()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        rule.text("Done: earns with the screen off.").assertExists()
        rule.text("Done").performClick()
        rule.until { !vm.earn.makerGuide }

        // Alerts are kept, so the next refresh reads them on.
        switch(3).performClick()
        assertTrue(Earn.settings(app).alertsOn)

        // At boot, earning that is switched on starts again; switched off, it stays off.
        while (shadowOf(app).nextStartedService != null) Unit
        EarnRestart().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        // copy keeps the cap, battery and alert settings and turns only earning on.
        Earn.save(app, Earn.settings(app).copy(on = true))
        EarnRestart().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(EarnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
