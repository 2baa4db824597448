/*
 * Follows a join request from a new wallet's Earn tab to the network and back. newcomerOnEarn
 * makes a wallet and opens Earn. founderPhone builds a second phone in a subfolder that shares the
 * net folder through a symbolic link, so both phones see one network. The first test seats founder
 * 1 on that phone and runs JoinService until the request is kept. It then reads the request from
 * the seat's inbox, asks Rui through the offer list, and has founders 0 to 2 vouch until the
 * newcomer is Seated. The second test checks the form's messages and withdraws a request both
 * before and after sending.
 */
package org.telnotix.wallet

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telnotix.PlataBootstrap
import org.telnotix.PlataNode
import org.telnotix.PlataWallet

/** Ask to become a partner, follow the request, withdraw it. */
@RunWith(RobolectricTestRunner::class)
class JoinTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm
    private val app get() = rule.activity.application

    private fun newcomerOnEarn() {
        rule.onNodeWithText("Create a wallet").performClick()
        rule.until { vm.screen == Screen.FirstBackup }
        rule.onNodeWithText("I saved them").performClick()
        rule.until { vm.screen == Screen.Home && vm.address.isNotEmpty() }
        rule.earnTab().performClick()
        // Both tests start typing from this state: stage NotAsked with confirmed true.
        rule.until { vm.earn.stage == SeatStage.NotAsked && vm.earn.confirmed }
    }

    /** A second phone on the same network: its own files, the network folder shared. */
    private fun founderPhone(i: Int): File {
        // founderPhone(1) gives the folder filesDir/phone1.
        val dir = File(app.filesDir, "phone$i").apply { mkdirs() }
        File(vm.genesisPath).copyTo(File(dir, "genesis.json"))
        // A link, not a copy: whatever either phone writes under net, the other sees.
        Files.createSymbolicLink(File(dir, "net").toPath(), File(app.filesDir, "net").toPath())
        PlataWallet(File(dir, "wallet.json").path, File(dir, "genesis.json").path, Network.relays(app)).restore(founderWords(i))
        return dir
    }

    @Test
    fun theRequestReachesTheFounderAVolunteerIsAskedAndThreeVouchesSeatTheNewcomer() {
        // Founder 2's phone holds its seat and offers to vouch; its node announces the offer.
        val phone = founderPhone(1)
        val seatDir = File(phone, "seat").path
        // Moves founder 1's seat into seatDir; the node and the inbox read below both use that
        // folder.
        PlataWallet(File(phone, "wallet.json").path, File(phone, "genesis.json").path, Network.relays(app)).moveSeat(seatDir)
        OfferFile.write(File(seatDir), "Rui", "Porto")
        // The !! fails the test at once if no node is returned.
        val node = PlataNode.start(seatDir, emptyList())!!
        newcomerOnEarn()
        rule.onNodeWithText("Your name").performTextInput("Ana")
        rule.onNodeWithText("Your WhatsApp number, with country code").performTextInput("+351 912 345 678")
        rule.text("Send my request").performClick()
        rule.text("Request saved").assertExists()
        val join = rule.runService(JoinService::class.java)
        // Waits up to 60 seconds for the service to get the request recorded.
        rule.until(60_000) { JoinTasks.read(app.filesDir)?.keptAt != null }
        rule.see("Waiting for vouches")
        rule.text("Received by the founder").assertExists()
        rule.text("Vouches: 0 of 3").assertExists()
        // Read back from the seat's own folder, so the request crossed the shared network.
        val inbox = PlataBootstrap.joinRequests(seatDir)!!.parseJoinRequests()
        assertEquals(listOf("Ana" to "+351 912 345 678"), inbox.map { it.name to it.contact })

        // "See who offers" lists Rui; "Ask" addresses the form to Rui, and the note reaches Rui's inbox only.
        rule.text("Other ways to join").performClick()
        rule.text("See who offers").performClick()
        // Waits for the offer list to load; the node is stopped only after it has been read.
        rule.until { vm.earn.pick.list?.isNotEmpty() == true }
        node.stop()
        rule.text("Ask").performClick()
        // The number is cleared so the note alone identifies Ana; the assert below expects an
        // empty contact.
        rule.onNodeWithText("Your WhatsApp number, with country code").performTextReplacement("")
        rule.onNodeWithText("Or a message Rui will recognize").performTextInput("We met at the market")
        rule.text("Send to Rui").performClick()
        rule.until { vm.earn.ask.stage == AskStage.Kept }
        rule.text("Asked").assertExists()
        // Read again from the inbox: its first entry carries the note and no contact.
        val asked = PlataBootstrap.joinRequests(seatDir)!!.parseJoinRequests().first()
        assertEquals("We met at the market" to "", asked.text to asked.contact)

        // Three founders vouch from their wallets; the road follows.
        for (i in 0..2) {
            PlataWallet(File(app.filesDir, "f$i.json").path, vm.genesisPath, Network.relays(app)).apply { restore(founderWords(i)) }.vouch(vm.address)
            if (i == 0) rule.see("Vouches: 1 of 3")
        }
        // refreshSoon runs at each look because the stage changes only when the app refreshes.
        rule.until { vm.refreshSoon(); vm.earn.stage is SeatStage.Seated }
        rule.see("Partner ${(vm.earn.stage as SeatStage.Seated).seat}")
        join.destroy()
    }

    @Test
    fun theFormIsCheckedAndARequestIsCancelledOrWithdrawn() {
        newcomerOnEarn()
        rule.text("Your name or a nickname the founder knows.").assertExists()
        // Disabled while the form is empty.
        rule.text("Send my request").assertIsNotEnabled()
        rule.onNodeWithText("Your name").performTextInput("Ana")
        rule.text("Your WhatsApp number, or a message the founder will recognize.").assertExists()
        // "12345" has no country code and is refused.
        rule.onNodeWithText("Your WhatsApp number, with country code").performTextInput("12345")
        rule.text("Your WhatsApp number, with its country code.").assertExists()
        // The trailing x is outside digits, spaces and +, so it gets its own message.
        rule.onNodeWithText("Your WhatsApp number, with country code").performTextReplacement("+351 9123 4567 x")
        rule.text("Only digits, spaces and + in the number.").assertExists()
        rule.onNodeWithText("Your WhatsApp number, with country code").performTextReplacement("+351 912 345 678")
        rule.text("Send my request").assertIsEnabled().performClick()

        // Withdrawn before the service sent anything: nothing left the phone.
        rule.text("Withdraw my request").performClick()
        // Withdrawn before any service ran, so there is no task file left to read.
        rule.text("Request cancelled. Nothing was sent.").assertExists()
        assertNull(JoinTasks.read(app.filesDir))

        // Sent, recorded by the network, then withdrawn there.
        rule.text("Send my request").performClick()
        val join = rule.runService(JoinService::class.java)
        rule.until(60_000) { JoinTasks.read(app.filesDir)?.keptAt != null }
        rule.see("Waiting for vouches")
        rule.text("Withdraw my request").performClick()
        rule.until { vm.earn.message == "Request withdrawn." }
        // Once withdrawn on the network, the wallet's balance carries no vouches.
        assertNull(vm.wallet.balance()!!.vouches)
        rule.until { vm.earn.stage == SeatStage.NotAsked }
        rule.text("Send my request").assertExists()
        join.destroy()
    }
}
