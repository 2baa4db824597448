/*
 * Drives invitations through the app's screens under Robolectric, waiting with untilRealTime so
 * the app's own loops tick on real time between checks. The first test restores founder 0, moves
 * its seat to this phone, makes a code, checks sharing and copying, and cancels the code;
 * invitations are only offered once the seat is here. The second test makes an invitation from
 * founder 1's wallet kept in a separate file. A fresh wallet then types and pastes codes and joins
 * through JoinService, and the founder's status list shows the invitation as asked.
 */
package org.telnotix.wallet

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.telnotix.PlataInvites
import org.telnotix.PlataWallet

/** Invite someone, be invited and join, manage and cancel invitations. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class InviteTest {
    /**
     * A new MainActivity for each test; vm and app are getters, so every use reads the current
     * activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm
    private val app get() = rule.activity.application

    @Test
    fun aSeatedFounderInvitesSomeoneAndTakesItBack() {
        rule.restoreFounder(0)
        rule.untilRealTime { vm.screen == Screen.Home }
        rule.earnTab().performClick()
        // A founder restored on a new phone takes its seat over first.
        rule.untilRealTime { vm.earn.stage is SeatStage.SeatedElsewhere }
        // Invitations are served only where the seat runs.
        rule.onNodeWithText("Invite someone").assertDoesNotExist()
        rule.text("Move my seat to this phone").performClick()
        // Waits for the invitation status as well as the seat before looking for the button.
        rule.untilRealTime { vm.earn.stage is SeatStage.Seated && vm.earn.invites.status != null }
        rule.text("Invite someone").performClick()
        rule.untilRealTime { vm.invite.register == RegisterStage.Done }
        // The code exists only once registration is Done; code.shown is the form on screen and
        // code.code the one compared below.
        val code = vm.invite.code!!
        rule.onNodeWithText(code.shown).assertExists()
        rule.onNodeWithText("For one person.").assertExists()
        rule.onNodeWithText("Send the invitation").performClick()
        rule.onNodeWithText("Sharing opened.").assertExists()
        rule.onNodeWithText("Copy the code").performClick()
        rule.onNodeWithText("Copied.").assertExists()
        // The copied message is what the newcomer pastes: the code is found in it.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // inviteIn is suspending, so runBlocking calls it from the test thread.
        assertEquals(code.code, runBlocking { vm.inviteIn(clip) }!!.code)
        // Opened here, it is refused: a partner is not invited.
        rule.runOnUiThread { vm.openPaymentRequest(clip) }
        rule.untilRealTime { ShadowToast.showedToast("You are a partner already. An invitation is for someone new.") }

        rule.onNodeWithContentDescription("Back").performClick()
        rule.untilRealTime { vm.screen == Screen.Earn }
        rule.text(code.shown).assertExists()
        rule.text("NOT USED YET").assertExists()
        rule.text("Cancel it").performClick()
        rule.text("Cancel this invitation?").assertExists()
        // The second tap is the confirmation dialog's button, which has the same label.
        rule.text("Cancel it").performClick()
        // Waits for the note that the list shows once the cancel has gone through.
        rule.untilRealTime { vm.earn.invites.rowNote?.second == "Taken back." }
        rule.text("TAKEN BACK").assertExists()
        // single() fails unless mine holds exactly one invitation.
        assertEquals(true, vm.earn.invites.mine.single().cancelled)
    }

    @Test
    fun aNewcomerPastesTheInvitationAndJoinsWithIt() {
        // Founder 2's phone makes an invitation; its message is what the newcomer receives.
        val relay = Network.founderRelay(app)!!
        // A second wallet file beside the app's, so founder 1 acts with the same genesis and
        // relays as the newcomer.
        val other = File(app.filesDir, "other.json").path
        PlataWallet(other, vm.genesisPath, Network.relays(app)).restore(founderWords(1))
        // parseMade reads the text that make returns; its first part is kept as made and compared
        // with the join task's invite and with the founder's status rows.
        val made = parseMade(PlataInvites.make(relay, vm.genesisPath, other, 2)!!)!!.first
        // mine lists this wallet's codes; message is the full text a newcomer receives.
        val message = parseMyCodes(PlataInvites.mine(other, 2)!!).single().message

        rule.onNodeWithText("Create a wallet").performClick()
        rule.untilRealTime { vm.screen == Screen.FirstBackup }
        rule.onNodeWithText("I saved them").performClick()
        rule.untilRealTime { vm.screen == Screen.Home && vm.address.isNotEmpty() }
        rule.earnTab().performClick()
        rule.untilRealTime { vm.earn.stage == SeatStage.NotAsked }
        rule.text("Got an invitation code?").performClick()
        val field = rule.onNodeWithText("Invitation code")
        // "ABCD-EFGH" counts as 8 characters because the dash is not counted, against the 12 a
        // code needs.
        field.performTextReplacement("ABCD-EFGH")
        rule.untilRealTime { vm.earn.invites.typedProblem != null }
        rule.text("Too short: 8 of 12 characters.").assertExists()
        // Twelve characters pass the length check but are still refused as a code.
        field.performTextReplacement("ABCDEFGHJKLM")
        rule.untilRealTime { vm.earn.invites.typedProblem == "Not an invitation code" }
        // The whole shared message is accepted, not only the bare code.
        field.performTextReplacement(message)
        rule.untilRealTime { vm.earn.invites.found != null }
        rule.onNodeWithText("Partner 2 invited you").assertExists()

        // Home shows it too, and "See it" comes back to the card.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.untilRealTime { vm.screen == Screen.Home }
        rule.onNodeWithText("See it").performClick()
        rule.untilRealTime { vm.screen == Screen.Earn }
        rule.onNodeWithText("Join").performClick()
        // Tapping Join writes the task file before the service runs; its invite must be the one
        // made above.
        assertEquals(made, JoinTasks.read(app.filesDir)!!.invite)
        val join = rule.runService(JoinService::class.java)
        // keptAt is set once the request is recorded; the wait allows up to 60 seconds.
        rule.untilRealTime(60_000) { JoinTasks.read(app.filesDir)?.keptAt != null }
        // The founder sees it used: being accepted.
        val status = parseInviteStatus(PlataInvites.status(relay, vm.genesisPath, other)!!)!!
        assertEquals("asked", status.host.list.single { it.mark == made }.state)
        // A second invitation is refused while the request is on its way.
        rule.runOnUiThread { vm.openPaymentRequest(message) }
        rule.untilRealTime { ShadowToast.showedToast("Your request to join is on its way already.") }
        // Destroys the service so its threads do not act during the next test.
        join.destroy()
    }
}
