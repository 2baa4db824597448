package org.telnotix.wallet

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import org.telnotix.PlataConnectionLog
import org.telnotix.PlataTor

// Follows the phone's default network. Losing and regaining internet is logged, and a
// change of the network or its addresses is passed on to the private connection. The
// same network seen twice with the same addresses is not a change.
object NetworkFollow {

    /**
     * Key of the last network seen. It stays null until the first report, so the first report is
     * never taken as a change.
     */
    private var last: String? = null
    private var started = false

    @Volatile var internet: Boolean = true
        private set

    // Logs the change, if there is one, outside the lock.
    private fun setInternet(now: Boolean) {
        // The old and new values are read and written under one lock, so two callbacks at once
        // cannot both report the same loss or return.
        val line = synchronized(this) {
            val before = internet
            internet = now
            internetLine(before, now)
        }
        if (line != null) runCatching { PlataConnectionLog.note("phone", line) }
    }

    fun internetLine(before: Boolean, now: Boolean): String? = when {
        before && !now -> "This phone has no internet: airplane mode or no signal"
        !before && now -> "This phone has internet again"
        else -> null
    }

    @Synchronized
    fun start(c: Context) {
        if (started) return
        val cm = c.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        internet = cm.activeNetwork != null
        // started is true only if registration succeeded, so a failed registration lets a later
        // start() try again. internet has already been set by then.
        started = runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { setInternet(true) }
                override fun onLost(network: Network) {
                    // Losing one of two connections is not losing all. Judge by what is
                    // left.
                    val activeNetwork = cm.activeNetwork
                    // activeNetwork may still be the network being lost. That network counts as no
                    // internet.
                    setInternet(activeNetwork != null && activeNetwork != network)
                }
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                    // Addresses carrying flag 0x01 are left out of the key.
                    val addresses = lp.linkAddresses.filter { (it.flags and 1) == 0 }
                        .map { (it.address.hostAddress ?: "") }
                    if (seen(key(network.toString(), addresses))) {
                        PlataTor.networkChanged()
                    }
                }
            })
        }.isSuccess
    }

    // The addresses are sorted, so the same addresses told in another order are not
    // taken for a change.
    fun key(network: String, addresses: List<String>): String =
        "$network ${addresses.sorted().joinToString(",")}"

    @Synchronized
    fun seen(key: String): Boolean {
        // Only a key that differs from an earlier one is a change. seen("a 1") gives false,
        // seen("a 1") again gives false, and seen("b 1") gives true.
        val changed = last != null && last != key
        last = key
        return changed
    }
}
