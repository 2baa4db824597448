/*
 * Exercises the offline reserve and a nearby Bluetooth payment from founder 0's wallet. Amounts
 * are in units, 1,000,000 to a PLATA, as the asserts read them: 25,000 PLATA is 25_000_000_000.
 * The first two tests drive the reserve screens and a new wallet's refusals. The third starts a
 * NearbyReceiver for a second wallet and pays it 3 PLATA from a 10 PLATA reserve. It then checks
 * that handing the same payment over again, and syncing both sides, credits it once.
 */
package org.telnotix.wallet

import android.Manifest
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.telnotix.PlataOffline
import org.telnotix.PlataWallet

/** The offline reserve (set aside, sync, take back) and a nearby payment over the Bluetooth air. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class OfflineTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = rule.activity.vm

    private fun restoreFounder() {
        rule.restoreFounder(0)
        // Waits for units too, so the balance is loaded before the reserve screen opens.
        rule.waitUntil(20_000) { vm.screen == Screen.Home && vm.home.units != null }
    }

    @Test
    fun aReserveIsSetAsideShownAfterSyncAndTakenBack() {
        restoreFounder()
        rule.onNodeWithText("Go offline").performClick()
        rule.onNodeWithText("MOST 25,000").assertExists()
        rule.onNodeWithText("Set aside 25,000 PLATA").performScrollTo().performClick()
        rule.waitUntil(20_000) { vm.offlineStatus?.hasReserve == true }
        // spend, guarantee and left all equal the amount set aside, since nothing has been paid
        // yet.
        assertEquals(25_000_000_000L, vm.offlineStatus!!.spend)
        assertEquals(25_000_000_000L, vm.offlineStatus!!.guarantee)
        assertEquals(25_000_000_000L, vm.offlineStatus!!.left)
        rule.onNodeWithText("PAY WITHOUT INTERNET").assertExists()
        rule.onNodeWithText("Take it all back").performScrollTo().performClick()
        rule.onNodeWithText("Yes, take it all back").performScrollTo().performClick()
        rule.waitUntil(20_000) { vm.offlineStatus?.stopped == true }
        rule.onNodeWithText("OFFLINE STOPPED").assertExists()
        // Taking it all back leaves 0 in the reserve.
        assertEquals(0L, vm.offlineStatus!!.left)
    }

    @Test
    fun aNewWalletIsTooSmallToSetAsideAndHasNothingToPayNearby() {
        rule.onNodeWithText("Create a wallet").performClick()
        rule.waitUntil(20_000) { vm.screen == Screen.FirstBackup }
        // Called directly from FirstBackup, with a wallet that has no balance.
        rule.runOnUiThread { vm.openOfflineManage() }
        rule.onNodeWithText("Your balance is too small to set aside.").assertExists()
        // With nothing set aside, the nearby payment is refused with the message below.
        rule.runOnUiThread { vm.startNearbyPay("plata-nearby:" + "ab".repeat(32)) }
        rule.onNodeWithText("Nothing set aside to pay without internet. Once online, tap Go offline on your wallet page.").assertExists()
    }

    @Test
    fun aNearbyPaymentCrossesTheAirAndIsTakenExactlyOnce() {
        val app = rule.activity.application
        // Permissions are granted and the adapter enabled on Robolectric shadows, so
        // receiver.start() can succeed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        restoreFounder()
        // 10_000_000 units, that is 10 PLATA.
        rule.runOnUiThread { vm.setAsideOffline(10_000_000L) }
        rule.waitUntil(20_000) { vm.offlineStatus?.hasReserve == true }
        // The other phone: a new wallet that receives nearby, asking 3 PLATA.
        val otherPath = File(app.filesDir, "other.json").path
        val other = PlataWallet(otherPath, vm.genesisPath, Network.relays(app)).apply { address() }
        val otherOffline = PlataOffline(otherPath, vm.genesisPath)
        // receive() returns JSON with hello, tag and code; hello and tag are hex, turned into
        // bytes for the receiver.
        val offer = JSONObject(otherOffline.receive()!!)
        val taken = mutableListOf<Pair<ByteArray, String>>()
        // Each payment blob that arrives is passed to take(); the blob and its result are added to
        // taken under its lock, and the answer sends ok and amount back.
        val receiver = NearbyReceiver(app, hexBytes(offer.getString("hello")), hexBytes(offer.getString("tag")), { blob ->
            val r = JSONObject(otherOffline.take(bytesHex(blob))!!)
            synchronized(taken) { taken += blob to r.toString() }
            NearbyFrames.answer(r.optBoolean("ok"), r.optString("amount"))
        }, {}, asked = 3_000_000L)
        // Home's "Pay nearby": the first time its explanation, then the phones found nearby.
        rule.runOnUiThread { assertTrue(receiver.start()); rule.activity.payNearbyStart() }
        rule.onNodeWithText("Got it").performClick()
        rule.waitUntil(10_000) { vm.nearbyFind.phones.isNotEmpty() }
        // The asked amount came over the air: 3_000_000 units, shown later as +3.000000 PLATA.
        assertEquals(3_000_000L, vm.nearbyFind.phones.single().askedUnits)
        rule.onNodeWithText(offer.getString("code")).performClick()
        rule.onNodeWithText("Pay").performClick()
        rule.waitUntil(20_000) { vm.nearbyPay.done }
        rule.onNodeWithText("+3.000000 PLATA").assertExists()
        receiver.stop()
        assertEquals(1, taken.size)
        assertEquals("""{"ok":true,"amount":3000000}""", taken[0].second)
        // 10_000_000 - 3_000_000 = 7_000_000 units left in the reserve.
        assertEquals(7_000_000L, vm.offlineStatus!!.left)
        // The same payment handed over again is not taken twice, and the network credits it once.
        assertEquals("spent_here", JSONObject(otherOffline.take(bytesHex(taken[0].first))!!).getString("reason"))
        // Three syncs: the receiver delivers 1, the payer's own sync also 1, then the receiver
        // again 0, so the balance ends at a single 3_000_000.
        assertEquals(1, JSONObject(otherOffline.sync(Network.relays(app))!!).getInt("newly_delivered"))
        assertEquals(1, JSONObject(vm.offlinePay.sync(Network.relays(app))!!).getInt("newly_delivered"))
        assertEquals(0, JSONObject(otherOffline.sync(Network.relays(app))!!).getInt("newly_delivered"))
        assertEquals(3_000_000L, other.balance()!!.units)
    }
}
