/*
 * Robolectric UI tests that Home refreshes itself. A second PlataWallet in other.json, on the
 * app's genesis and relays, restores founder 2's words and pays. Home must show the new balance
 * and row through untilClock waits, with no restart. The second test cuts the network by putting a
 * file where the net folder was. It checks the offline line, then clears the view models and
 * recreates the activity, and the kept balance and rows must still show.
 */
package org.telnotix.wallet

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telnotix.PlataWallet

/** Home keeps the balance, seat label, totals and activity current by itself. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so after the view model store is cleared and the activity recreated, it returns
     * the new view model.
     */
    private val vm get() = rule.activity.vm

    /** Founder 2, restored in another wallet file on the same stand-in network, pays [to]. */
    private fun payFromAnotherWallet(to: String, units: Long) {
        val other = PlataWallet(File(rule.activity.filesDir, "other.json").path, vm.genesisPath, Network.relays(rule.activity))
        other.restore(founderWords(1))
        assertEquals(PlataWallet.SendResult.Sent, other.send(to, units))
    }

    @Test
    fun paymentReceivedShowsOnHomeWithoutRestart() {
        // Restores through the screens, then waits until balance, recent rows and seat have all
        // arrived before reading the text.
        rule.onNodeWithText("Restore with 24 words").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(founderWords(0))
        rule.onNode(hasText("Restore") and hasClickAction()).performClick()
        // 100_000_000_000 units is 100,000 PLATA, shown as "100,000.000000".
        rule.untilClock { vm.home.units == 100_000_000_000L && vm.home.recent != null && vm.home.seat != null }
        rule.onNodeWithText("100,000.000000").assertExists()
        rule.onNodeWithText("FOUNDER").assertExists()

        // 5_000_000 units is 5 PLATA. The row shows it to two decimals ("+5.00") and the detail to
        // three ("5.000 PLATA").
        payFromAnotherWallet(vm.address, 5_000_000L)
        rule.untilClock { vm.home.units == 100_005_000_000L && vm.home.recent?.size == 1 }
        rule.onNodeWithText("100,005.000000").assertExists()
        rule.onNodeWithText("+5.00").assertExists()
        rule.onNodeWithText("From plata1...wt7u", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("block 1").assertExists()
        rule.onNodeWithText("5.000 PLATA").assertExists()
        rule.onNodeWithText("SEE BLOCK").performScrollTo().performClick()
        rule.untilClock { vm.screen == Screen.ExplorerBlock }
    }

    @Test
    fun offlineHomeSaysSoAndKeepsTheLastSeenBalanceAndRows() {
        // The payment is made before the restore, so the first balance read already counts it.
        payFromAnotherWallet(founderAddress(0), 7_000_000L)
        rule.restoreFounder(0)
        rule.untilClock { vm.home.units == 100_007_000_000L && vm.home.recent?.size == 1 }

        // The network stops answering: the folder behind every relay is gone.
        val net = File(rule.activity.filesDir, "net")
        // A plain empty file takes the folder's path, so nothing behind the relays can be read
        // there.
        net.renameTo(File(net.path + ".away"))
        net.writeText("")
        // Asks for a refresh at once instead of waiting for the loop's next turn.
        rule.runOnUiThread { vm.refreshSoon() }
        rule.untilClock { vm.home.tried && !vm.home.online }
        rule.onNodeWithText("Offline. Last seen the network just now.").assertExists()
        rule.onNodeWithText("100,007.000000").assertExists()

        // A new start while the network is away shows what was kept.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        rule.untilClock { vm.home.tried && vm.home.recent != null }
        assertEquals(100_007_000_000L, vm.home.units)
        rule.onNodeWithText("Offline. Last seen the network just now.").assertExists()
        rule.onNodeWithText("From plata1...wt7u", substring = true).performScrollTo().assertExists()
    }
}
