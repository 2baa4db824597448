/*
 * Drives the Earn tab of a restored founder wallet through Compose and Robolectric: vouch requests
 * in the inbox, vouching by a scanned address, the offer to receive requests, checkpoints and
 * moving the seat to this phone. Newcomers are separate PlataWallet instances on the app's genesis
 * and relays, so their notes and vouches pass through the network the app reads. Results are
 * checked on screen, in vm state, in the seat directory and on the newcomers' own balances.
 */
package org.telnotix.wallet

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telnotix.PlataBootstrap
import org.telnotix.PlataWallet

/** Seat tools on a restored founder's phone. */
@RunWith(RobolectricTestRunner::class)
class SeatToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm
    private val app get() = rule.activity.application

    /**
     * Several nodes share a label, such as a list button and its dialog's button, so this takes
     * the i-th in tree order and scrolls it into view for the caller to click.
     */
    private fun nth(s: String, i: Int) = rule.onAllNodesWithText(s)[i].performScrollTo()
    /**
     * Puts plain text on the system clipboard, where the screen's paste action reads it.
     */
    private fun paste(s: String) = app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", s))

    /**
     * before runs once Home shows a balance and before Earn opens, so anything it sets up exists
     * when the tab loads; the final wait is for SeatedElsewhere, the stage both tests start from.
     */
    private fun founderOnEarn(before: () -> Unit = {}) {
        rule.restoreFounder(0)
        rule.until { vm.screen == Screen.Home && vm.home.units != null }
        before()
        rule.earnTab().performClick()
        rule.until { vm.earn.stage is SeatStage.SeatedElsewhere }
    }

    /** A newcomer on another phone asks to join and leaves a note for the founders. */
    private fun newcomer(name: String) = PlataWallet(File(app.filesDir, "$name.json").path, vm.genesisPath, Network.relays(app)).apply {
        // Each newcomer gets its own wallet file and seat directory under filesDir, named after
        // it, and sends its note through the first relay.
        address()
        join(File(app.filesDir, "$name-seat").path)
        sendJoinNote(Network.relays(app)[0], name, "+351 912 345 678", "from the market", null)
    }

    @Test
    fun requestsInTheInboxAreVouchedForOrDeletedAndAScannedAddressIsVouchedFor() {
        lateinit var ana: PlataWallet
        lateinit var rui: PlataWallet
        founderOnEarn { ana = newcomer("Ana"); rui = newcomer("Rui") }
        rule.until { vm.earn.offer.requests.size == 2 }
        rule.text("REQUESTS TO JOIN (2)").assertExists()

        // Newest first: Rui, then Ana. Vouch for Ana from her request, after the confirmation.
        nth("Vouch", 1).performClick()
        rule.text("Vouch for Ana?").assertExists()
        nth("Vouch", 0).performClick()
        rule.until { vm.earn.message == "Vouch sent. Their app shows it within about 30 seconds." }
        assertEquals(1L, ana.balance()!!.vouches)
        rule.until { vm.earn.offer.requests.map { it.name } == listOf("Rui") }

        // Vouch for Rui by scanning his address.
        rule.text("Vouch for someone").performClick()
        rule.text("Scan the code of the person you vouch for.").assertExists()
        rule.text("Scan").performClick()
        // Robolectric records the scan intent instead of opening a scanner, and receiveResult
        // hands back an address in the SCAN_RESULT extra.
        val activity = shadowOf(rule.activity)
        val scan = activity.nextStartedActivityForResult.intent
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        activity.receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", rui.address()))
        rule.until { rui.balance()!!.vouches == 1L && !vm.earn.busy }

        // Delete Rui's request: nothing is sent, the inbox is empty.
        rule.text("Delete").performClick()
        rule.text("Delete Rui's request? They are not told.").assertExists()
        // The first Delete was the request's button; this one is the dialog's.
        rule.text("Delete").performClick()
        rule.until { vm.earn.message == "Rui's request deleted. Nothing was sent to them." }
        assertEquals("[]", PlataBootstrap.joinRequests(Earn.seatDir(app).path))
        // Deleting the request leaves the vouch already made by scan in place.
        assertEquals(1L, rui.balance()!!.vouches)
    }

    @Test
    fun checkpointOfferAndMovingTheSeatHere() {
        founderOnEarn()
        rule.text("Show checkpoint").performClick()
        rule.until { vm.earn.message == "No checkpoint yet. One is made at each payout." }
        paste("plata-cp:1:2:00")
        rule.text("Paste a checkpoint").performClick()
        rule.text("That code is not a checkpoint.").assertExists()

        // The offer to receive vouch requests, with its checks.
        rule.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        rule.text("Add a nickname.").assertExists()
        rule.text("Save").assertIsNotEnabled()
        rule.onNodeWithText("Nickname").performTextInput("Rui")
        rule.text("Add your city or region.").assertExists()
        // 41 characters, one over the limit the message names.
        rule.onNodeWithText("City or region").performTextInput("x".repeat(41))
        rule.text("Region too long (40 at most).").assertExists()
        rule.onNodeWithText("City or region").performTextReplacement("Porto")
        rule.text("Save").performClick()
        rule.until { !vm.earn.offer.editing }
        rule.text("Rui, Porto").assertExists()
        // The saved offer is read back from the seat directory as a nickname and region pair.
        assertEquals("Rui" to "Porto", OfferFile.read(Earn.seatDir(app)))

        // Move the seat to this phone: earning starts here and its node makes a checkpoint at the payout.
        rule.text("Move my seat to this phone").performClick()
        rule.until { vm.earn.message == "Moving. This phone takes over at the next payout." }
        // refreshSoon is called on each poll so the stage is read again until the move takes
        // effect.
        rule.until { vm.refreshSoon(); vm.earn.stage is SeatStage.Seated }
        rule.runOnUiThread { vm.confirmMobileData(true) }
        // Robolectric does not run the EarnService the app started, so the test finds its intent
        // among started services and drives create and onStartCommand by hand.
        val service = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == EarnService::class.java.name }
            .let { Robolectric.buildService(EarnService::class.java, it).create().startCommand(0, 1) }
        val made = File(Earn.seatDir(app), "checkpoint.txt")
        // Up to a minute: the checkpoint file appears only once the node reaches a payout.
        rule.until(60_000) { made.exists() }
        rule.text("Show checkpoint").performClick()
        rule.until { vm.earn.checkpointQr != null }
        rule.onNodeWithContentDescription("This phone's checkpoint").assertExists()
        paste(made.readText())
        rule.text("Paste a checkpoint").performClick()
        rule.text("Starting point saved.").assertExists()
        // The service is stopped so it does not run past the test.
        service.destroy()
    }
}
