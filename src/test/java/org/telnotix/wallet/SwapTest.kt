/*
 * Drives the Swap screen between PLATA and USDC with two wallets on one network: one restored in
 * the app, the other in other.json, reached through a PlataWallet for PLATA and a PlataSwaps for
 * offers and USDC. The tests post, take, cancel and withdraw offers, check the offer and USDC send
 * forms, and compare balances on both sides. The app's clock moves only when the main looper is
 * idled, so waits go through waitFor; SwapService is built and started by hand where a swap must
 * finish away from the screen.
 */
package org.telnotix.wallet

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telnotix.PlataSwaps
import org.telnotix.PlataWallet
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SwapTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm
    private val app get() = rule.activity.application
    /**
     * Reads the usdc field from the JSON that a tick on the other phone returns.
     */
    private fun usdc(s: PlataSwaps) = JSONObject(s.tick()!!).getLong("usdc")
    /** Time passes on the phone (its clock only moves when told) until [done]. */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /** Founder 1 here, founder 2 on a second phone of the same network; here opens the Swap screen. */
    private fun twoPhones(): Pair<PlataWallet, PlataSwaps> {
        rule.restoreFounder(0)
        waitFor { vm.screen == Screen.Home && vm.home.units != null }
        val (g, r) = Network.genesis(app).path to Network.relays(app)
        val other = PlataWallet(File(app.filesDir, "other.json").path, g, r).apply { restore(founderWords(1)) }
        rule.onNodeWithText("Swap").performScrollTo().performClick()
        waitFor { vm.swap.usdcUnits != null }
        // The swaps object reuses the other wallet's file with its own swaps folder.
        return other to PlataSwaps(File(app.filesDir, "other.json").path, g, r, File(app.filesDir, "other-swaps").path)
    }

    @Test
    fun anOfferPostedHereIsTakenThereAndBothBalancesMoveWhenTheSwapFinishes() {
        val (otherWallet, other) = twoPhones()
        // The minimum fee from genesis; the other side's PLATA is later checked net of it.
        val fee = JSONObject(Network.genesis(app).readText()).getLong("min_fee")
        val (usdc0, otherPlata0, otherUsdc0) = Triple(vm.swap.usdcUnits!!, otherWallet.balance()!!.units, usdc(other))
        rule.onNodeWithText("Sell PLATA").performClick()
        type("Amount", "100")
        type("Price", "0.5")
        rule.onNodeWithText("Post offer to sell").performScrollTo().performClick()
        waitFor { vm.swap.myOffers.isNotEmpty() }
        // the second phone sees the offer and takes 40 of the 100 PLATA
        val offer = JSONObject(other.tick()!!).getJSONArray("offers").getJSONObject(0)
        // 100 PLATA at 0.5 is 100_000_000 units; taking 40_000_000 buys 40 PLATA for 20 USDC,
        // 20_000_000 units.
        assertEquals(100_000_000L, offer.getLong("plata"))
        other.take(offer.getString("id"), 40_000_000L)!!
        waitFor { vm.swap.swaps.isNotEmpty() }
        assertEquals(SwapService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // away from the Swap screen, the swap service finishes it and keeps the rest of the offer open
        rule.runOnUiThread { vm.open(Screen.Home) }
        // The service is started by hand with the screen left; the 11 seconds are real time for
        // its work before unfinished swaps on disk are counted.
        val swaps = Robolectric.buildService(SwapService::class.java, Intent(app, SwapService::class.java)).create().startCommand(0, 1)
        Thread.sleep(11_000)
        assertEquals(0, Swaps.unfinishedOnDisk(app))
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)
        assertEquals("Your offers are open", notice.extras.getString(Notification.EXTRA_TEXT))
        rule.onNodeWithText("Swap").performScrollTo().performClick()
        waitFor { vm.swap.swaps.firstOrNull()?.stage == "Done" }
        rule.onNodeWithText("Sell 40.00 PLATA for 20.00 USDC").performScrollTo()
        // Here gains 20 USDC; the other side pays 20 USDC and gains 40 PLATA less the fee.
        assertEquals(usdc0 + 20_000_000L, vm.swap.usdcUnits)
        assertEquals(otherUsdc0 - 20_000_000L, usdc(other))
        assertEquals(otherPlata0 + 40_000_000L - fee, otherWallet.balance()!!.units)
        // the 60 PLATA left of the offer come back when it is withdrawn
        val plata = vm.home.units!!
        rule.onNodeWithText("Withdraw").performScrollTo().performClick()
        waitFor { vm.swap.steps.firstOrNull()?.title == "Offer cancelled" }
        // Withdrawing returns the 60 PLATA not taken: 100 posted minus 40 sold.
        waitFor { vm.home.units == plata + 60_000_000L }
        swaps.destroy()
    }

    @Test
    fun anOfferIsCheckedBeforeItIsPosted() {
        twoPhones()
        // Calls postOffer on the UI thread and returns the error it set, so each check is read
        // even while the post button is disabled.
        fun post(amount: String, price: String): String? {
            type("Amount", amount); type("Price", price)
            rule.runOnUiThread { vm.postOffer() }
            return vm.swap.error
        }
        assertEquals("Type an amount and a price. Nothing was posted.", post("", "0.5"))
        // 1 PLATA at 0.5 comes to 0.5 USDC, under the 1 USDC minimum.
        assertEquals("Too small: at least 1 USDC in all. Nothing was posted.", post("1", "0.5"))
        rule.onNodeWithText("Too small: at least 1 USDC in all. Nothing was posted.").performScrollTo()
        rule.onNodeWithText("Post offer to buy").performScrollTo().assertIsNotEnabled()
        // 30,000 at price 1 needs 30,000 USDC against 10,000 held; after switching to Sell PLATA,
        // 200,000 PLATA is over the 100,000 held.
        assertEquals("Not enough USDC: you have 10,000.00. Nothing was posted.", post("30000", "1"))
        rule.onNodeWithText("Sell PLATA").performScrollTo().performClick()
        assertEquals("Not enough PLATA: you have 100,000. Nothing was posted.", post("200000", "1"))
        assertEquals(emptyList<SwapOffer>(), vm.swap.myOffers)
    }

    @Test
    fun anOfferTakenHereInPartCanBeCancelledBeforeItFinishes() {
        val (_, other) = twoPhones()
        other.post(true, 50_000_000_000L, 25_000_000_000L, 2_000_000L, 30, false)!!
        waitFor { vm.swap.offers.isNotEmpty() }
        val usdc0 = vm.swap.sendableUnits!!
        // the whole offer asks more USDC than this wallet has
        rule.onNodeWithText("Buy").performScrollTo().performClick()
        assertEquals("Not enough USDC: you have 10,000.00. Nothing was sent.", vm.swap.error)
        // Ten PLATA of this offer cost 5 USDC, 5_000_000 units, taken from what can be sent.
        type("Amount", "10")
        rule.onNodeWithText("Buy").performScrollTo().performClick()
        waitFor { vm.swap.swaps.isNotEmpty() && vm.swap.sendableUnits == usdc0 - 5_000_000L }
        rule.onNodeWithText("Buy 10.00 PLATA for 5.00 USDC").performScrollTo()
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        waitFor { vm.swap.cancelNote?.second == "Cancelled. Nothing was paid." }
        waitFor { vm.swap.swaps.first().stage == "Cancelled" }
        rule.onNodeWithText("Cancelled by you").performScrollTo()
        assertEquals(usdc0, vm.swap.sendableUnits)
        // After the cancel, the other phone's offer still holds all 50,000 PLATA.
        assertEquals(50_000_000_000L, JSONObject(other.tick()!!).getJSONArray("my_offers").getJSONObject(0).getLong("plata"))
    }

    @Test
    fun usdcGoesOnlyToAWholeArcAddressAndOnlyWhatIsThere() {
        val (_, other) = twoPhones()
        val otherUsdc0 = usdc(other)
        rule.onNodeWithText("Send").performScrollTo().performClick()
        // 0x12 is 4 of the 42 characters an Arc address needs.
        type("To Arc address", "0x12")
        rule.onNodeWithText("Too short: 4 of 42 characters.").performScrollTo()
        rule.runOnUiThread { vm.usdcSend() }
        assertEquals("Too short: 4 of 42 characters. Nothing was sent.", vm.swap.sendSteps.single().detail)
        type("To Arc address", other.usdcAddress()!!)
        // Amount labels more than one node on this screen; the first is typed into.
        rule.onAllNodesWithText("Amount")[0].performScrollTo().performTextInput("20000")
        rule.onNodeWithText("Too much: you can send 10,000.00 after fees.").performScrollTo()
        rule.runOnUiThread { vm.usdcSend() }
        assertEquals("You can send 10,000.00 USDC after fees. Nothing was sent.", vm.swap.sendSteps.single().detail)
        rule.onAllNodesWithText("Amount")[0].performScrollTo().performTextReplacement("12.5")
        rule.onNodeWithText("Send USDC").performScrollTo().performClick()
        waitFor { vm.swap.sendSteps.lastOrNull()?.title == "Arrived" }
        // 10,000 less the 12.50 sent leaves 9,987.50, and the other side gains 12_500_000 units.
        assertEquals("9,987.50 USDC left here.", vm.swap.sendSteps.last().detail)
        assertEquals(otherUsdc0 + 12_500_000L, usdc(other))
    }
}
