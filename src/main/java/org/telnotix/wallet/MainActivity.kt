package org.telnotix.wallet

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Opens a WhatsApp chat with a number, preferring the Business app. Returns which app opened it. */
fun openWhatsApp(activity: Activity, number: String): String? {
    // Keeps digits only, so "+1 (23) 4" becomes "1234".
    val digits = number.filter { it.isDigit() }
    val url = Uri.parse("https://wa.me/$digits")
    // The Business app is tried first. If neither app is installed, null is returned.
    for ((pkg, name) in listOf("com.whatsapp.w4b" to "WhatsApp Business", "com.whatsapp" to "WhatsApp")) {
        try {
            // setPackage makes a missing app throw rather than open something else.
            activity.startActivity(Intent("android.intent.action.VIEW", url).setPackage(pkg))
            return name
        } catch (_: ActivityNotFoundException) {}
    }
    return null
}
