/*
 * Reads back what Receive shows and hands out for founder 0's address: the QR code, the copied
 * message and the shared text. qrText draws the whole window into a bitmap, crops it to the QR
 * node's bounds and decodes it with ZXing. That needs real pixels, hence Robolectric's native
 * graphics mode. The link is plata: followed by the address, with ?amount= added for 12.50 but
 * left out for 1,000. The copied and shared messages carry the same amount and end with the
 * address.
 */
package org.telnotix.wallet

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceiveTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm

    /** Restores the first founder and opens Receive from Home. */
    private fun openReceive(): String {
        rule.restoreFounder(0)
        rule.waitUntil(20_000) { vm.screen == Screen.Home }
        rule.onNodeWithText("Receive").performClick()
        rule.waitUntil(5_000) { vm.screen == Screen.Receive }
        return vm.address
    }

    /** The text of the QR code on screen, read back with ZXing as a scanner would. */
    private fun qrText(): String {
        rule.waitForIdle()
        // Scrolled into view first, so the bounds fall on pixels the window draws.
        val r = rule.onNodeWithContentDescription("Code for paying this wallet").performScrollTo().fetchSemanticsNode().boundsInWindow
        val root = rule.activity.window.decorView
        // Draws the decor view into an ARGB bitmap the window's size.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // Turns the float bounds into ints, destructured from a four-element list.
        val (x, y, w, h) = listOf(r.left, r.top, r.width, r.height).map { it.toInt() }
        // A stride of w copies just the w by h region starting at x, y.
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, x, y, w, h) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, px)))).text
    }

    private fun copied(): String {
        rule.onNodeWithText("Copy").performClick()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Plata payment request", clip.description.label)
        return clip.getItemAt(0).text.toString()
    }

    @Test
    fun receiveShowsTheRequestQrCopiesAndSharesIt() {
        val me = openReceive()
        assertEquals("plata:$me", qrText())
        assertEquals("My Plata address.\n\nCopy this message, then open Plata to pay.\n\n$me", copied())
        rule.onNodeWithText("Copied").assertExists()

        rule.onNodeWithText("Ask for an amount").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("12.50")
        // "12.50" becomes 12.5 in the link and in the message.
        assertEquals("plata:$me?amount=12.5", qrText())
        val message = "Please pay me 12.5 PLATA.\n\nCopy this message, then open Plata to pay.\n\n$me"
        assertEquals(message, copied())

        rule.onNodeWithText("Share").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT))

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { vm.screen == Screen.Home }
    }

    @Test
    fun anAmountThatIsNotOneIsLeftOut() {
        val me = openReceive()
        rule.onNodeWithText("Ask for an amount").performScrollTo().performClick()
        // "1,000" is not taken as an amount, so the link and message stay in their plain-address
        // forms.
        rule.onNode(hasSetTextAction()).performTextInput("1,000")
        assertEquals("plata:$me", qrText())
        assertEquals("My Plata address.\n\nCopy this message, then open Plata to pay.\n\n$me", copied())
    }
}
