/*
 * Builds the step lists and detail lines the Earn screen shows while a wallet joins the network
 * and starts earning. Each builder takes a plain facts value and returns labels and states without
 * touching a device. earnSteps and partnerSteps share one rule for step states: a step is Done
 * from its own flag, the first step that is not done becomes Now, and every step after that is
 * Later. earning and partnerEarning reduce those lists to a single yes or no, and countdown
 * supplies the time phrases used in the waiting texts.
 */
package org.telnotix.wallet

/** Pure builders for the Earn screen's connection progress, checkable without a device. */

/** A rough countdown to [ms] from now, or null when it is unknown. */
fun countdown(ms: Long?): String? = when {
    // Any negative or small remainder counts as "any moment now", so the text never shows zero or
    // a negative time.
    ms == null -> null
    ms <= 2_000 -> "any moment now"
    // Seconds are rounded up, so 2,500 ms reads "in about 3 s"; from one minute on, 61,500 ms
    // becomes 62 s and reads "in about 1:02".
    ms < 60_000 -> "in about ${(ms + 999) / 1000} s"
    else -> "in about ${(ms + 999) / 1000 / 60}:${"%02d".format(((ms + 999) / 1000) % 60)}"
}

/** The six steps from sending the request to the first earnings. Done = already true,
 *  Now = the first step not done yet, Later = the steps after it. */
fun earnSteps(f: EarnFacts): List<ProgressStep> {
    val steps = mutableListOf<ProgressStep>()
    fun add(label: String, done: Boolean, waiting: String?, edge: String? = null) {
        // Done depends only on the step's own flag, so a later step can show Done while an earlier
        // one is still Now; Now requires every step added before it to be Done, including when the
        // list is still empty.
        val state = if (done) StepState.Done else if (steps.all { it.state == StepState.Done }) StepState.Now else StepState.Later
        steps += ProgressStep(
            label,
            // a done step shows its edge, the current step what it waits for
            when (state) {
                StepState.Done -> edge
                StepState.Now -> waiting
                else -> null
            },
            state,
        )
    }
    // A clock that reads earlier than the send time shows 0 s rather than a negative count; with
    // no send time the suffix is empty.
    val sinceSeconds = f.requestSentAtMs?.let { " (${((f.nowMs - it) / 1000).coerceAtLeast(0)} s so far)" } ?: ""
    val ahead = countdown(f.nextEpochInMs)
    // Being recorded or seated proves the request went out, so either one marks this step done
    // even without a send time.
    add("Request sent", done = f.requestSentAtMs != null || f.recorded || f.seat != null, waiting = null)
    add("Recorded by the network", done = f.recorded || f.seat != null, waiting = "Usually a few seconds$sinceSeconds")
    // Vouched once seated, or once the loaded quorum is met.
    val vouched = f.seat != null || (f.needed > 0 && f.vouches >= f.needed)
    add(
        if (f.seat != null) "Vouched in" else "Vouches: ${f.vouches} of ${f.needed}",
        done = vouched,
        if (f.testNetwork) "Test founders vouch within a minute"
        else "Partners scan your code and tap Vouch. One must be a founder or a partner of a year or more",
    )
    // A seat alone is not enough: this phone must hold that seat, already be serving, or have
    // earned something.
    val earnStarted = f.seat != null && (f.phoneSeat == f.seat || f.serving || f.earnedUnits > 0)
    add(
        "You start earning",
        done = earnStarted,
        if (vouched) "Accepted. Usually within 10 minutes" else "At the next payout" + (ahead?.let { ", $it" } ?: ""),
        edge = f.seat?.let { "Partner $it" },
    )
    // The phone counts as current within 3 blocks, so phone 97 of network 100 passes and 96 does
    // not; serving or having earned skips the height check.
    add(
        "Phone up to date",
        done = (f.connected && f.networkHeight > 0 && f.phoneHeight + 3 >= f.networkHeight) || f.serving || f.earnedUnits > 0,
        waiting = when {
            !f.connected -> "Connecting..."
            f.networkHeight > 0 -> "Catching up: block ${f.phoneHeight} of ${f.networkHeight}"
            else -> "Catching up..."
        },
    )
    add(
        "First earnings",
        done = f.earnedUnits > 0,
        "Paid at each payout" + (ahead?.let { ", next $it" } ?: ""),
    )
    return steps
}

/** True once every earn step is done. */
fun earning(f: EarnFacts): Boolean = earnSteps(f).all { it.state == StepState.Done }

// ----- partner -----

/** The five steps from the partner running on this phone to its votes being counted. */
fun partnerSteps(box: PartnerBox?, f: EarnFacts): List<ProgressStep> {
    val steps = mutableListOf<ProgressStep>()
    fun add(label: String, done: Boolean, waiting: String?) {
        val state = if (done) StepState.Done else if (steps.all { it.state == StepState.Done }) StepState.Now else StepState.Later
        // The waiting text is kept only on the Now step; Done and Later steps get none.
        steps += ProgressStep(label, waiting.takeIf { state == StepState.Now }, state)
    }
    // Boxes in which the partner is not running on this phone at all.
    val stopped = box == null || box in setOf(
        PartnerBox.Offline, PartnerBox.Off, PartnerBox.Paused, PartnerBox.NoInternet, PartnerBox.Elsewhere,
    )
    // A null box counts as stopped, and Starting is neither stopped nor running.
    val running = !stopped && box != PartnerBox.Starting
    // This text appears only while the step is Now, which means not running; the else branch
    // therefore covers Offline.
    add("Running on this phone", running, when (box) {
        null -> "Checking this phone's partner"
        PartnerBox.Starting -> "Starting, a few seconds"
        PartnerBox.Off -> "Turned off"
        PartnerBox.Paused -> "Paused by the phone"
        PartnerBox.NoInternet -> "No internet on this phone"
        PartnerBox.Elsewhere -> "This wallet's partner runs on another phone"
        else -> "Not running. Turn earning off and on if this lasts"
    })
    val joining = box == PartnerBox.Reconnecting || box == PartnerBox.Connecting
    add("Connected to the network", running && !joining, when (box) {
        PartnerBox.Connecting -> "Opening its private connection, usually under a minute"
        else -> "Hears nothing from the network yet"
    })
    add(
        "Phone up to date",
        running && !joining && box != PartnerBox.Behind && box != PartnerBox.Syncing,
        if (f.networkHeight > f.phoneHeight && f.phoneHeight > 0) "Catching up: block ${f.phoneHeight} of ${f.networkHeight}"
        else "Catching up...",
    )
    // NotHeard still counts as taking part, so only the last step separates it from Earning.
    val heard = box == PartnerBox.Earning || box == PartnerBox.NotHeard
    add("Taking part in blocks", heard, "Usually within a few minutes")
    add("Votes counted", box == PartnerBox.Earning, "Its votes do not arrive yet")
    return steps
}

/** True while the partner reports it is earning. */
fun partnerEarning(box: PartnerBox?): Boolean = box == PartnerBox.Earning

/** What the advanced view's technical details say about this phone, one (label, value) per line. */
fun earnDetails(f: EarnDetailFacts): List<Pair<String, String>> = buildList {
    add("Version" to f.version)
    add("This phone signs as" to when {
        !f.running -> "nobody: not running"
        f.phoneSeat == null -> "nobody yet: waiting for the network"
        // The mismatch is reported only when the wallet's own partner is known.
        f.partner != null && f.phoneSeat != f.partner ->
            "partner ${f.phoneSeat}, yours is ${f.partner}: this phone does not hold its key"
        else -> "partner ${f.phoneSeat}"
    })
    add("Private connection" to when {
        f.privatePercent == null -> "not started" + (f.privateDetail?.let { ": $it" } ?: "")
        f.privatePercent == 100 -> "ready"
        else -> "starting, ${f.privatePercent}%" + (f.privateDetail?.let { ": $it" } ?: "")
    })
    add("Meeting points linked" to if (f.links > 0) "${f.links}" else "none: no messages in or out")
    add("Blocks on this phone" to when {
        f.networkHeight <= 0 -> formatCount(f.phoneHeight)
        // Being more than 3 blocks behind counts as catching up even when the flag is off, so 96
        // of 100 reads "catching up".
        f.catchingUp || f.phoneHeight + 3 < f.networkHeight -> "${formatCount(f.phoneHeight)} of ${formatCount(f.networkHeight)}, catching up"
        else -> "${formatCount(f.phoneHeight)} of ${formatCount(f.networkHeight)}, up to date"
    })
    add("Offers to take part" to if (f.available) "yes" else "no: paused or switched off")
    add("Offer for the next payout" to when {
        !f.available -> "not sent while paused"
        f.offerRecorded -> "recorded: on the next committee"
        f.offeredFor > 0 -> "sent, not recorded yet (resent every few blocks)"
        else -> "not sent yet"
    })
    add("Paused by the phone, last 10 minutes" to when {
        !f.running -> "unknown"
        f.pauses == 0 -> "never"
        else -> "${f.pauses} time${if (f.pauses > 1) "s" else ""}, longest ${(f.longestPauseMs + 999) / 1000} s"
    })
    add("Allowed in the background" to if (f.backgroundAllowed) "yes" else "no: may pause with the screen off")
    add("Battery saving" to if (f.batterySaver) "on: pauses apps in the background" else "off")
    add("On the committee now" to if (f.serving) "yes, earning" else "no")
    // This line is added only when a problem was recorded, so the list is one entry longer in that
    // case.
    f.lastProblem?.let { add("Last problem" to it) }
}
