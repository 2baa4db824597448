package org.telnotix.wallet

import android.net.ConnectivityManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telnotix.PlataWallet
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExplorerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()


    // A founder's wallet on this phone, then the Explorer tab.
    private fun explorer(): WalletViewModel {
        val vm = rule.activity.vm
        rule.restoreFounder(0)
        until { vm.screen == Screen.Home }
        rule.onNodeWithText("Explorer").performClick()
        until { vm.screen == Screen.Explorer && vm.explorer.network != null }
        return vm
    }

    // Tests run on the main thread: let its looper take the answers posted back to it.
    private fun until(ok: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); ok() }

    private fun lookUp(text: String) {
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("Look up").performClick()
    }

    @Test
    fun paymentShowsLiveThenItsBlockByNumberAndThePayersPage() {
        val vm = explorer()
        // The network's launch is known from its genesis: the supply outlook counts its days.
        rule.onNodeWithText("PLATA TODAY · DAY ", substring = true).assertExists()
        val payer = PlataWallet(File(rule.activity.filesDir, "other.json").path, vm.genesisPath, Network.relays(rule.activity))
        val from = payer.restore(founderWords(1))!!
        val before = vm.explorer.network!!.latest
        assertEquals(PlataWallet.SendResult.Sent, payer.send(vm.address, 7_000_000))
        // The heartbeat brings the new block while the screen is open.
        until { vm.beat.newest > before && vm.beatLive && rule.onAllNodesWithText("LIVE").fetchSemanticsNodes().isNotEmpty() }
        val h = vm.beat.newest
        rule.onNodeWithText("Block " + formatCount(h)).assertExists()

        lookUp("#" + formatCount(h))
        until { vm.screen == Screen.ExplorerBlock && vm.explorer.block?.block?.height == h }
        rule.onNodeWithText("Block " + formatCount(h)).assertExists()
        rule.onNodeWithText("7.000000").assertExists()
        rule.onNodeWithText(shortAddress(from)).performScrollTo().performClick()

        until { vm.screen == Screen.ExplorerAddress && vm.explorer.address?.address == from && !vm.explorer.loading }
        assertTrue(vm.explorer.address!!.payments.any { it.height == h && it.to == vm.address && it.amountUnits == 7_000_000L })
        rule.onNodeWithText("Payments, last 30 days").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        // Back on the Explorer, the network card counts the payment of the last five minutes and opens to it.
        until { vm.screen == Screen.Explorer && vm.explorer.network?.lastCycle?.payment == 1L }
        rule.onNodeWithText("PAYMENTS, LAST FIVE MINUTES").performScrollTo().assert(hasText("1")).performClick().assert(hasText("  ▴"))
        rule.onNodeWithText("Everyone alive receives").assertExists()

        // The phone's own address opens its own activity at home.
        lookUp(vm.address)
        until { vm.screen == Screen.Home }
    }

    @Test
    fun badSearchDroppedBlockNoAnswerAndOfflineSayWhy() {
        val vm = explorer()
        lookUp("hello")
        rule.onNodeWithText("Type an address (plata1...) or a block number.").assertExists()
        assertEquals(Screen.Explorer, vm.screen)

        lookUp("1,000,000")
        until { vm.screen == Screen.ExplorerBlock && vm.explorer.block != null && !vm.explorer.loading }
        rule.onNodeWithText("The partners no longer keep this block.").assertExists()

        // A network that no longer answers: the reason given is the last relay's own (the founders' meeting point).
        File(File(vm.genesisPath).parentFile, "net/genesis.json").writeText("{}")
        rule.runOnUiThread { vm.openBlock(1) }
        until { !vm.explorer.loading }
        assertEquals("The network did not answer: the meeting point did not accept the connection (it may be off). Try again soon.", vm.explorer.error)

        // The phone loses its only network: the app follows it since its private connection started (onion relays).
        val cm = rule.activity.applicationContext.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
        rule.runOnUiThread { vm.openExplorer() }
        rule.onNodeWithText("Needs the network. It comes back by itself once online.").assertExists()
        shadowOf(cm).setDefaultNetworkActive(true)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
    }
}
