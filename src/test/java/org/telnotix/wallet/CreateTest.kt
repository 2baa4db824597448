package org.telnotix.wallet

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telnotix.Address
import org.telnotix.PlataWallet

/** Welcome on a first start, Create, the 24 words, Home; a second start opens Home. */
@RunWith(RobolectricTestRunner::class)
class CreateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()


    /** A second start of the same phone: [check] gets its view model, then the activity closes. */
    private fun secondStart(check: (WalletViewModel) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { s ->
        var vm: WalletViewModel? = null
        s.onActivity { vm = it.vm }
        check(vm!!)
    }

    @Test
    fun createShowsTheWordsThenHomeAndASecondStartOpensHome() {
        val vm = rule.activity.vm
        assertEquals(Screen.Welcome, vm.screen)
        rule.onNodeWithText("Create a wallet").performClick()
        rule.until { vm.screen == Screen.FirstBackup }
        val words = vm.words
        assertEquals(24, words.size)
        rule.onNodeWithText("Your 24 words").assertExists()
        words.forEach { assertTrue(it, rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) }
        // The words belong to the address: restored on another wallet file they give it back.
        val other = PlataWallet(File(rule.activity.filesDir, "other.json").path, vm.genesisPath, Network.relays(rule.activity))
        assertEquals(vm.address, other.restore(words.joinToString(" ")))

        rule.onNodeWithText("I saved them").performClick()
        // Home reads the balance at the refresh loop's next turn, a few seconds on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        rule.until { vm.screen == Screen.Home && vm.home.units != null }
        assertTrue(Address.isValid(vm.address))
        assertEquals(0L, vm.home.units)
        rule.onNodeWithText("0.000000").assertExists()
        assertTrue(vm.words.isEmpty())

        secondStart { again ->
            assertEquals(Screen.Home, again.screen)
            rule.until { again.address.isNotEmpty() }
            assertEquals(vm.address, again.address)
        }
    }

    @Test
    fun aWalletFileThatDoesNotOpenIsNotMadeOverAndLeadsToRestore() {
        val vm = rule.activity.vm
        // A wallet file from another phone: its key is sealed by that phone's keystore.
        val address = founderAddress(0)
        File(rule.activity.filesDir, "wallet.json").writeText("{\"v\":1,\"address\":\"$address\",\"sealed\":\"${"00".repeat(40)}\"}")
        rule.onNodeWithText("Create a wallet").performClick()
        rule.until { vm.createError != null }
        val error = vm.createError!!
        assertTrue(error, error.startsWith("Wallet not made: ") && error.endsWith(". Nothing was saved. Tap again."))
        rule.onNodeWithText(error).assertExists()

        secondStart { again ->
            rule.until { again.screen == Screen.Restore }
            assertEquals(UNOPENED + "\n\nReason: the keystore could not open the wallet key", again.restore.notice)
            // Create then goes to Restore too, with the note, instead of making a wallet over the file.
            again.screen = Screen.Welcome
            again.createWallet()
            assertEquals(Screen.Restore, again.screen)
            assertEquals(UNOPENED, again.restore.notice)
        }
    }
}
