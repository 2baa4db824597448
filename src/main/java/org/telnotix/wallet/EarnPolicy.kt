package org.telnotix.wallet

import java.util.Locale

/** Below this battery level, earning only runs while on the charger. */
const val BATTERY_FLOOR = 20

/** The warning about earning with the charger unplugged. */
const val BATTERY_WARNING =
    "Earning unplugged drains the battery faster. It stops by itself at 20%."

/** Estimated mobile-data use in MB per hour, shown until there is a measured rate. */
const val ESTIMATED_MB_LOW = 1L
const val ESTIMATED_MB_HIGH = 20L

/** Pure decisions about when Earn should run. */
fun earnBlock(s: EarnSettings, c: PhoneConditions): EarnBlock = when {
    !s.on -> EarnBlock.Off
    !c.online -> EarnBlock.Offline
    // On the charger the battery level never blocks; unplugged, 19% blocks and 20% does not.
    !c.charging && c.batteryPercent < BATTERY_FLOOR -> EarnBlock.LowBattery
    // The first matching case wins, so an earlier reason such as Offline hides a later one such as
    // NeedsWifi.
    !c.wifi && !s.mobileData -> EarnBlock.NeedsWifi
    // The daily cap only counts mobile data; on Wi-Fi it does not apply.
    !c.wifi && s.dataCapMb > 0 && c.mobileBytesToday >= s.dataCapMb * 1_000_000L -> EarnBlock.DataCapReached
    else -> EarnBlock.None
}

/** Past 90% of today's limit with no Wi-Fi. Pure so it is checkable. */
fun nearLimit(s: EarnSettings, c: PhoneConditions): Boolean =
    !c.wifi && s.dataCapMb > 0 && c.mobileBytesToday >= s.dataCapMb * 900_000L

/**
 * MB per hour from counted bytes and measured seconds. Null until there are at least 10 minutes
 * to measure, rounded UP so a run never shows 0. Pure so it is checkable.
 */
fun mbPerHour(bytes: Long, seconds: Long): Long? {
    // Exactly 600 seconds is enough to measure.
    if (seconds < 600) return null   // under 10 min, the estimate stands
    // Multiplying before dividing keeps precision: 5,000,000 bytes over 1,800 s gives 10,000,000
    // bytes per hour.
    val bytesPerHour = bytes * 3600 / seconds
    // Rounds up to whole decimal MB: 10,000,000 gives 10, 10,000,001 gives 11, and 1 byte gives 1.
    return (bytesPerHour + 999_999) / 1_000_000
}

/** How long one bucket of the measured rate is kept: a day. */
const val RUN_KEPT_MS = 24L * 60 * 60 * 1000

/** The bucket window, five minutes. */
const val RUN_BOX_MS = 5L * 60 * 1000

/**
 * Folds counted bytes and seconds into the current five-minute bucket and drops buckets older than
 * a day or later than the current one. Pure so it is checkable.
 */
fun addRunBox(
    boxes: List<RunBox>, bytes: Long, seconds: Long, now: Long,
): List<RunBox> {
    val cutoff = now - RUN_KEPT_MS
    // Floors to a multiple of 300,000 ms: now = 1,000,450,000 gives 1,000,200,000.
    val bucket = (now / RUN_BOX_MS) * RUN_BOX_MS
    // A bucket exactly a day old is dropped because the comparison is strict. Buckets starting
    // after the current one are dropped too.
    val kept = boxes.filter { it.start > cutoff && it.start <= bucket }
    val last = kept.lastOrNull()
    // Only the last bucket is merged into, so this relies on the list being in ascending start
    // order. Appending the current bucket keeps that order.
    return if (last == null || last.start != bucket) {
        kept + RunBox(bucket, bytes, seconds)
    } else {
        kept.dropLast(1) + last.copy(bytes = last.bytes + bytes, seconds = last.seconds + seconds)
    }
}

/**
 * The rate from the last 24 h: all counted bytes over all counted seconds in the window, null
 * under the same 10-minute floor. Pure.
 */
fun mbPerHourLately(boxes: List<RunBox>, now: Long): Long? {
    // Only the age is checked here. Buckets ahead of now are still counted.
    val live = boxes.filter { it.start > now - RUN_KEPT_MS }
    return mbPerHour(live.sumOf { it.bytes }, live.sumOf { it.seconds })
}

/**
 * The sentence under the data cap picker. Before any measurement it is the 1-to-20 estimate;
 * once [mbPerHour] has a real number, it states that. Pure so it is checkable.
 */
fun dataPerHour(mbPerHour: Long?): String =
    if (mbPerHour != null) "About $mbPerHour MB per hour" else "About $ESTIMATED_MB_LOW to $ESTIMATED_MB_HIGH MB per hour"

/** [dataPerHour] plus the daily figure and the caveat that data can cost money. Pure. */
fun mobileDataWarning(mbPerHour: Long?, capMb: Int): String {
    // A number of megabytes a day, in the words a phone bill uses.
    fun perDay(mbHour: Long): String {
        val mbPerDay = mbHour * 24
        // 50 MB an hour is 1,200 MB a day, shown as "1.2 GB", while 40 gives "960 MB". Locale.US
        // keeps the decimal point a dot.
        return if (mbPerDay >= 1000) "%.1f GB".format(Locale.US, mbPerDay / 1000.0) else "$mbPerDay MB"
    }
    // A set cap wins over the measured rate. A cap of 0 means no cap, as in earnBlock.
    val daily = if (capMb > 0) "up to $capMb MB per day. "
        else if (mbPerHour != null) "about ${perDay(mbPerHour)} per day. "
        else "at most about ${perDay(ESTIMATED_MB_HIGH)} per day. "
    return dataPerHour(mbPerHour) + " of mobile data, " + daily + "Data can cost money."
}

/** What the button does when pressed. */
fun earnAction(s: EarnSettings, c: PhoneConditions): EarnAction {
    val block = earnBlock(s, c)
    val unblocked = block == EarnBlock.None
    // The first value is true only when nothing blocks. The second also needs the 90% mark not yet
    // reached.
    return EarnAction(unblocked, unblocked && !nearLimit(s, c))
}

/** The one sentence about this phone, shown everywhere status is shown. */
fun earnLine(block: EarnBlock, serving: Boolean, catchingUp: Boolean = false, seated: Boolean = true): String = when {
    // Not seated outranks catching up, which outranks serving.
    block == EarnBlock.None && !seated -> "Following the network, waiting for vouches"
    block == EarnBlock.None && catchingUp -> "Catching up, earning in a moment"
    block == EarnBlock.None && serving -> "Earning now"
    block == EarnBlock.None -> "Ready, waiting for its turn"
    block == EarnBlock.Off -> "Off"
    block == EarnBlock.Offline -> "Paused: no connection"
    block == EarnBlock.NeedsCharger -> "Paused: plug in to earn"
    block == EarnBlock.LowBattery -> "Paused: battery below $BATTERY_FLOOR%"
    block == EarnBlock.NeedsWifi -> "Paused: waiting for Wi-Fi"
    else -> "Paused: today's data limit reached"
}

/**
 * How often the Earn screen refreshes, in milliseconds: every second while a payment is on its way,
 * slower from the background, and in front faster for founders. Pure so it is checkable.
 */
fun refreshEvery(paymentOnItsWay: Boolean, inFront: Boolean, founder: Boolean): Long = when {
    // A payment on its way forces one second, even in the background.
    paymentOnItsWay -> 1_000L
    !inFront -> 15_000L
    else -> if (founder) 1_500L else 5_000L
}
