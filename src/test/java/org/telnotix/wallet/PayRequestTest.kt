/*
 * Checks how payment requests reach Send: copied to the clipboard, scanned with a QR scanner app,
 * or caught on Welcome before a wallet exists. copyAndComeBack puts text on the clipboard and
 * raises window focus. That is when the app fills vm.copiedRequest with an address and an optional
 * amount. Amounts are in units, 1,000,000 to a PLATA, so 2_500_000 shows as 2.5.
 */
package org.telnotix.wallet

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayRequestTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm
    /**
     * Founder 1's address, the payee in every test here.
     */
    private val other = founderAddress(1)

    private fun restoreFounder() {
        rule.restoreFounder(0)
        rule.waitUntil(20_000) { vm.screen == Screen.Home }
    }

    /** Another app copies [text], then this app comes to the front. */
    private fun copyAndComeBack(text: String) {
        // Moves the clock 10 ms before each copy, so no two copies happen at the same time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        rule.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("x", text))
        // The focus event is what the app reacts to; waitForIdle lets its work finish.
        rule.runOnUiThread { rule.activity.onWindowFocusChanged(true) }
        rule.waitForIdle()
    }

    @Test
    fun aCopiedRequestBecomesTheHomeCardThenAFilledInSend() {
        restoreFounder()
        copyAndComeBack(requestMessage(other, 2_500_000))
        rule.onNodeWithText("PAYMENT REQUEST COPIED").assertExists()
        rule.onNodeWithText("2.5 PLATA").assertExists()
        rule.onNodeWithText("Review and pay").performClick()
        rule.waitUntil(5_000) { vm.screen == Screen.Send }
        assertEquals(other, vm.send.address)
        assertEquals("2.5", vm.send.amount)
        // The copied request is cleared once it has opened Send.
        assertNull(vm.copiedRequest)
    }

    @Test
    fun dismissedOwnInvalidAndAlreadySeenClipsAreNotOffered() {
        restoreFounder()
        copyAndComeBack("plata:$other")
        // A bare plata: link gives the address with a null amount.
        assertEquals(other to null, vm.copiedRequest)
        rule.onNodeWithText("Dismiss").performClick()
        rule.waitForIdle()
        assertNull(vm.copiedRequest)
        rule.onNodeWithText("PAYMENT REQUEST COPIED").assertDoesNotExist()
        // The same clip, seen again, is not offered again.
        rule.runOnUiThread { rule.activity.onWindowFocusChanged(true) }
        assertNull(vm.copiedRequest)
        // A request to this wallet's own address is ignored.
        copyAndComeBack(requestMessage(vm.address, 1_000_000))
        assertNull(vm.copiedRequest)
        // Changes only the last character (q becomes p, anything else becomes q), so the address
        // no longer checks out.
        val broken = other.dropLast(1) + (if (other.last() == 'q') 'p' else 'q')
        copyAndComeBack("plata:$broken?amount=3")
        assertNull(vm.copiedRequest)
    }

    @Test
    fun aScannedRequestOpensSendFilledIn() {
        restoreFounder()
        rule.onNodeWithText("Scan").performClick()
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        // Scan starts the scanner's SCAN intent for a result, and the scanned text comes back in
        // SCAN_RESULT.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        val result = Intent().putExtra("SCAN_RESULT", "plata:$other?amount=7.25")
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, result) }
        rule.waitUntil(5_000) { vm.screen == Screen.Send }
        assertEquals(other to "7.25", vm.send.address to vm.send.amount)
    }

    @Test
    fun onWelcomeTheRequestIsKeptForLater() {
        assertEquals(Screen.Welcome, vm.screen)
        // Plain text with "4 PLATA" and the address on its own line still gives both address and
        // amount.
        copyAndComeBack("Please pay me 4 PLATA.\n\n$other")
        assertEquals(other to "4", vm.copiedRequest)
        rule.runOnUiThread { vm.payCopiedRequest() }
        rule.waitForIdle()
        // On Welcome, paying keeps the request in Send and the screen stays Welcome.
        assertEquals("Payment request kept: it opens in Send after this screen.", ShadowToast.getTextOfLatestToast())
        assertEquals(Screen.Welcome, vm.screen)
        assertEquals(other to "4", vm.send.address to vm.send.amount)
    }
}
