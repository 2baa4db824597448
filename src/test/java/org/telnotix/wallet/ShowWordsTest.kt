/*
 * Checks that Home's words button reaches the 24 backup words only through the phone's screen
 * lock, or through a No screen lock dialog on an unsecured phone, and that leaving Backup clears
 * them. Each test creates a wallet with created, then sets whether the device counts as secure.
 * tapLockAndAnswer plays the phone's side of the credential request through Robolectric.
 */
package org.telnotix.wallet

import android.app.Activity
import android.app.KeyguardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The backup words again, from Home's LOCK, behind the phone's screen lock. */
@RunWith(RobolectricTestRunner::class)
class ShowWordsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()


    /** Creates a wallet through Welcome and returns its words, back on Home. */
    private fun created(): List<String> {
        val vm = rule.activity.vm
        rule.onNodeWithText("Create a wallet").performClick()
        rule.until { vm.screen == Screen.FirstBackup }
        // The words are taken while FirstBackup shows them, before leaving for Home.
        val words = vm.words
        rule.onNodeWithText("I saved them").performClick()
        rule.until(5_000) { vm.screen == Screen.Home }
        return words
    }

    /**
     * Sets whether Robolectric's KeyguardManager reports a secure device, which decides between
     * the credential request and the No screen lock dialog.
     */
    private fun lock(secure: Boolean) =
        shadowOf(rule.activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)

    /** Taps LOCK and answers the screen lock's request as the phone would. */
    private fun tapLockAndAnswer(result: Int) {
        rule.onNodeWithContentDescription("Your 24 words").performClick()
        // Idling first lets the tap start the credential activity, so the shadow has it to hand
        // back; the result is delivered on the UI thread.
        rule.waitForIdle()
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", asked.intent.action)
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(asked.intent, result, null) }
        rule.waitForIdle()
    }

    @Test
    fun afterTheScreenLockTheWordsOfCreationShowAndDoneClearsThem() {
        val vm = rule.activity.vm
        val words = created()
        lock(true)
        // A cancelled lock stays on Home and shows nothing.
        tapLockAndAnswer(Activity.RESULT_CANCELED)
        assertEquals(Screen.Home, vm.screen)

        tapLockAndAnswer(Activity.RESULT_OK)
        rule.until { vm.screen == Screen.Backup }
        // The words shown are the same list creation gave.
        assertEquals(words, vm.words)
        // Words may repeat among the 24: the first is on screen, once or more.
        rule.onAllNodesWithText(words[0]).onFirst().assertExists()
        rule.onNodeWithText("Done").performClick()
        rule.until(5_000) { vm.screen == Screen.Home }
        // Done clears the words from the view model.
        assertTrue(vm.words.isEmpty())
    }

    @Test
    fun withoutAScreenLockTheDialogAsksFirst() {
        val vm = rule.activity.vm
        val words = created()
        lock(false)
        rule.onNodeWithContentDescription("Your 24 words").performClick()
        rule.onNodeWithText("No screen lock").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        // Cancel in the dialog ends with a toast and no change of screen.
        rule.until(5_000) { ShadowToast.getTextOfLatestToast() == "Nothing was shown." }
        assertEquals(Screen.Home, vm.screen)

        rule.onNodeWithContentDescription("Your 24 words").performClick()
        rule.onNodeWithText("Show").performClick()
        rule.until { vm.screen == Screen.Backup }
        assertEquals(words, vm.words)
        // Back leaves too, and clears the words.
        rule.waitForIdle()
        // The system back press goes through the dispatcher on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.until(5_000) { vm.screen == Screen.Home }
        assertTrue(vm.words.isEmpty())
    }

    @Test
    fun aFailedReadSaysSoAndChangesNothing() {
        val vm = rule.activity.vm
        created()
        // The key is no longer one this phone's keystore opens.
        val file = File(rule.activity.filesDir, "wallet.json")
        // The JSON is parsed and written back, so only the seed and sealed fields change.
        file.writeText(JSONObject(file.readText()).apply { remove("seed"); put("sealed", "00".repeat(40)) }.toString())
        lock(false)
        rule.onNodeWithContentDescription("Your 24 words").performClick()
        rule.onNodeWithText("Show").performClick()
        rule.until { ShadowToast.getTextOfLatestToast() != null }
        val toast = ShadowToast.getTextOfLatestToast()
        // Only the fixed start and end are checked; the middle carries the error text.
        assertTrue(toast, toast.startsWith("Words not read: ") && toast.endsWith(". Nothing changed."))
        assertEquals(Screen.Home, vm.screen)
    }
}
