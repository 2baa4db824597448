/*
 * Drives the Send screen of a restored founder wallet holding 100,000 PLATA: approval by screen
 * lock, the receipt and both balances after a payment, the form's checks, and failed payments with
 * Retry and Close. The receiving side is a second PlataWallet on the app's genesis and relays,
 * kept in other.json so its balance can be read directly.
 */
package org.telnotix.wallet

import android.app.Activity
import android.app.KeyguardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telnotix.PlataWallet

@RunWith(RobolectricTestRunner::class)
class SendTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = rule.activity.vm

    private fun restoreFounder() {
        rule.restoreFounder(0)
        // 100_000_000_000 units is 100,000 PLATA, so one PLATA is 1,000,000 units and the 0.001
        // fee is 1,000 units.
        rule.untilClock { vm.home.units == 100_000_000_000L }
    }

    /**
     * Each call builds a new instance on the same file, so every call reads the same wallet.
     */
    private fun other() = PlataWallet(File(rule.activity.filesDir, "other.json").path, vm.genesisPath, Network.relays(rule.activity))

    private fun type(to: String, amount: String) {
        // The first text field is the address and the second the amount; replacement clears what
        // an earlier call typed.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(to)
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(amount)
    }

    /**
     * Matches only a clickable node labelled Send, not plain text that reads Send.
     */
    private fun sendButton() = rule.onNode(hasText("Send") and hasClickAction())

    @Test
    fun founderPaysANewWalletAfterTheScreenLockAndBothBalancesMove() {
        restoreFounder()
        val to = other().address()
        // With a secure device the app asks for the screen lock before signing.
        shadowOf(rule.activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        sendButton().performClick()
        rule.untilClock { vm.screen == Screen.Send }
        type(to, "12.5")
        sendButton().performClick()
        // The phone asks for its screen lock; the user passes it.
        val ask = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.intent.action)
        // No payment exists until the lock is passed.
        assertEquals(null, vm.home.payment)
        shadowOf(rule.activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        // 12.5 PLATA is 12_500_000 units; with the 1,000 fee the balance ends at 99,987.499 PLATA,
        // the figure the receipt shows.
        rule.untilClock { vm.home.payment?.stage == PayStage.Final && vm.home.units == 100_000_000_000L - 12_500_000L - 1000L }
        for (line in listOf("-12.500000", "Checked", "Approved with your screen lock", "Signed on this phone and sent",
            "Final in block 1", "Confirmed. Balance now 99,987.499 PLATA.", "FINAL. IT CAN NEVER BE UNDONE."))
            rule.onNodeWithText(line).assertExists()
        assertEquals(12_500_000L, other().balance()!!.units)
        rule.untilClock { vm.home.payment == null }
    }

    @Test
    fun checksAndMessagesRetryAndClose() {
        restoreFounder()
        val to = other().address()
        sendButton().performClick()
        rule.untilClock { vm.screen == Screen.Send }
        type("plata1abc", "1,000")
        rule.onNodeWithText("Too short: 9 of 64 characters. Copy it again.", substring = true).assertExists()
        rule.onNodeWithText("A thousand or one? Write 1000 or 1.000.", substring = true).assertExists()

        type(to, "200000")
        sendButton().performClick()
        // 200,000 is over the balance, so the screen stays on Send and no payment starts.
        rule.onNodeWithText("Not enough PLATA: you have 100,000, fee 0.001. Nothing was sent.").assertExists()
        assertEquals(Screen.Send, vm.screen)
        assertEquals(null, vm.home.payment)

        // Swapping the last character between q and p always changes it, so only the address check
        // fails.
        val bad = to.dropLast(1) + (if (to.last() == 'q') 'p' else 'q')
        type(bad, "3")
        rule.onNodeWithText("A character is wrong (the check does not match). Scan or copy it again.", substring = true).assertExists()
        // Send is still allowed while the warning shows; the failure comes back as a Failed
        // payment.
        sendButton().performClick()
        rule.untilClock { vm.home.payment?.stage == PayStage.Failed }
        rule.onNodeWithText("That address is not valid. Nothing was sent.").assertExists()
        rule.onNodeWithText("Retry").performScrollTo().performClick()
        rule.untilClock { vm.screen == Screen.Send }
        // Retry restores the exact address and amount of the failed attempt.
        assertEquals(bad to "3", vm.send.address to vm.send.amount)

        // The network stops answering: the folder behind every relay is gone.
        val net = File(rule.activity.filesDir, "net")
        // A plain file now sits where the net folder was, so nothing under it can be read.
        net.renameTo(File(net.path + ".away"))
        net.writeText("")
        type(to, "3")
        sendButton().performClick()
        rule.untilClock { vm.home.payment?.stage == PayStage.Failed }
        rule.onNodeWithText("Network not reached", substring = true).assertExists()
        rule.onNodeWithText("Close").performScrollTo().performClick()
        rule.untilClock { vm.home.payment == null }
        // The failed send leaves the balance untouched.
        assertEquals(100_000_000_000L, vm.home.units)
    }
}
