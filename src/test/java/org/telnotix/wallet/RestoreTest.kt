/*
 * Drives the Restore screen from Welcome: typing words, pasting, the wrong-words error, and
 * leaving with Back. A wallet made in a separate file supplies words whose address must come back
 * on Home with 0 units. Founder 0's words must open an address holding 100_000_000_000 units,
 * which is 100,000 PLATA.
 */
package org.telnotix.wallet

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.telnotix.PlataWallet

/** Restore a wallet from its 24 words. */
@RunWith(RobolectricTestRunner::class)
class RestoreTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()


    /**
     * Index 0 is the address and 1 to 24 are the words, so founder.drop(1) is the phrase.
     */
    private val founder = listOf(founderAddress(0)) + founderWords(0).split(" ")

    private fun openRestore() {
        rule.onNodeWithText("Restore with 24 words").performClick()
        // until runs the main looper's posted work while it waits.
        rule.until(5_000) { rule.activity.vm.screen == Screen.Restore }
    }

    @Test
    fun wordsMadeOnAnotherPhoneOpenTheSameAddressOnHome() {
        val vm = rule.activity.vm
        // Made with the same genesis and relays as the app, so its words open the same address
        // here.
        val made = PlataWallet(File(rule.activity.filesDir, "phone1.json").path, vm.genesisPath, Network.relays(rule.activity))
        val address = made.address()
        openRestore()
        rule.onNode(hasSetTextAction()).performTextInput(made.backupWords().joinToString(" "))
        // The counter confirms that all 24 words were taken before Restore is tapped.
        rule.onNodeWithText("24 of 24 words").assertExists()
        // Text and click action together pick out the button.
        rule.onNode(hasText("Restore") and hasClickAction()).performClick()
        rule.until { vm.screen == Screen.Home && vm.home.units != null }
        assertEquals(address, vm.address)
        assertEquals(0L, vm.home.units)
    }

    @Test
    fun pasteWrongWordsAndBack() {
        val vm = rule.activity.vm
        openRestore()
        rule.onNodeWithText("Paste").performClick()
        // With an empty clipboard, Paste shows a toast and fills nothing.
        rule.until(5_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Nothing to paste: copy your 24 words first.", ShadowToast.getTextOfLatestToast())

        // Two words swapped: no wallet has them.
        val swapped = listOf(founder[2], founder[1]) + founder.drop(3)
        rule.onNode(hasSetTextAction()).performTextInput(swapped.joinToString(" "))
        rule.onNode(hasText("Restore") and hasClickAction()).performClick()
        rule.until { vm.restore.error != null }
        rule.onNodeWithText("These words match no wallet. Check spelling and order.").assertExists()
        assertEquals(Screen.Restore, vm.screen)

        // A pasted clip is trimmed; typing clears the error. A founder's words open the funded founder.
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        // Newline and spaces surround the words; the paste must trim them.
        clipboard.setPrimaryClip(ClipData.newPlainText("words", "\n " + founder.drop(1).joinToString(" ") + " \n"))
        rule.onNodeWithText("Paste").performClick()
        // Waits for the exact trimmed text and a cleared error.
        rule.until(5_000) { vm.restore.words == founder.drop(1).joinToString(" ") && vm.restore.error == null }
        rule.onNode(hasText("Restore") and hasClickAction()).performClick()
        rule.until { vm.screen == Screen.Home && vm.home.units != null }
        assertEquals(founder[0], vm.address)
        assertEquals(100_000_000_000L, vm.home.units)
    }

    @Test
    fun backReturnsToWelcome() {
        openRestore()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.until(5_000) { rule.activity.vm.screen == Screen.Welcome }
        // The second pass checks the system back press as well as the on-screen Back.
        openRestore()
        rule.waitForIdle()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.until(5_000) { rule.activity.vm.screen == Screen.Welcome }
        rule.onNodeWithText("Create a wallet").assertExists()
    }
}
