/*
 * Guesses the phone maker from its manufacturer and brand text, then supplies per-maker help for
 * keeping the app running in the background. That help is written steps for the user and package
 * and activity pairs for settings screens. The pause helpers turn a pause count and the longest
 * pause into alert wording and a yes or no test for frequent pausing.
 */
package org.telnotix.wallet

/**
 * brand defaults to empty, so matching then runs on the manufacturer alone.
 */
fun makerOf(manufacturer: String, brand: String = ""): Maker {
    // Lowercased so case does not matter; substring tests let either field match, e.g.
    // manufacturer "Xiaomi" with brand "Redmi" gives "xiaomi redmi", which matches Xiaomi.
    val s = "$manufacturer $brand".lowercase()
    // Branches are tried top to bottom and the first hit wins, so text holding both "honor" and
    // "samsung" gives Huawei; text matching nothing gives Other.
    return when {
        "huawei" in s || "honor" in s -> Maker.Huawei
        "samsung" in s -> Maker.Samsung
        listOf("xiaomi", "redmi", "poco").any { it in s } -> Maker.Xiaomi
        listOf("oppo", "realme", "oneplus").any { it in s } -> Maker.Oppo
        "vivo" in s || "iqoo" in s -> Maker.Vivo
        else -> Maker.Other
    }
}

/**
 * Every maker, Other included, gets two or three steps, listed in the order the user should follow
 * them.
 */
fun makerSteps(m: Maker): List<String> = when (m) {
    Maker.Huawei -> listOf(
        "Find Plata in App launch.",
        "Choose Manage manually.",
        "Turn on auto-launch, secondary launch and run in background."
    )
    Maker.Samsung -> listOf(
        "Open Background usage limits.",
        "Add Plata to Never sleeping apps.",
        "Check Plata is not in Sleeping apps."
    )
    Maker.Xiaomi -> listOf(
        "Turn on Autostart for Plata.",
        "In Battery saver, choose No restrictions."
    )
    Maker.Oppo -> listOf(
        "Allow Plata to auto-launch.",
        "In Battery, allow background activity."
    )
    Maker.Vivo -> listOf(
        "Allow Plata to run in the background.",
        "Turn on auto-start."
    )
    Maker.Other -> listOf(
        "Open Battery for Plata.",
        "Choose Unrestricted or allow background activity."
    )
}

/**
 * Known settings screens per maker, as package to activity class pairs.
 */
fun makerScreens(m: Maker): List<Pair<String, String>> = when (m) {
    // Entries keep their listed order; Huawei and Samsung each pair one package with two different
    // activity classes.
    Maker.Huawei -> listOf(
        "com.huawei.systemmanager" to
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to
            "com.huawei.systemmanager.optimize.process.ProtectActivity"
    )
    Maker.Samsung -> listOf(
        "com.samsung.android.lool" to
            "com.samsung.android.sm.battery.ui.BatteryActivity",
        "com.samsung.android.lool" to
            "com.samsung.android.sm.ui.battery.BatteryActivity"
    )
    Maker.Xiaomi -> listOf(
        "com.miui.securitycenter" to
            "com.miui.permcenter.autostart.AutoStartManagementActivity"
    )
    Maker.Oppo -> listOf(
        "com.coloros.safecenter" to
            "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.oppo.safe" to
            "com.oppo.safe.permission.startup.StartupAppListActivity"
    )
    Maker.Vivo -> listOf(
        "com.vivo.permissionmanager" to
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to
            "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
    )
    // No known screen, so the result is an empty list.
    Maker.Other -> emptyList()
}

/** Text telling the user how often the phone paused the app. */
fun pauseAlertText(pauses: Int): String =
    if (pauses <= 1) "Your phone paused Plata. Tap to keep it running."
    else "Your phone paused Plata $pauses times. Tap to keep it running."

/** True when pauses are frequent or at least one pause was long. */
fun pausedOften(pauses: Int, longestPauseMs: Long): Boolean =
    pauses >= 3 || longestPauseMs >= 20_000L
