package org.telnotix.wallet

/** The invitations list: this phone's own codes merged with the server's
 *  list by mark, numbered from the oldest and returned newest first.
 *  Expired, cancelled and refused invitations drop out a week after
 *  their end. */
fun inviteRows(mine: List<MyCode>, status: InviteStatus?, nowMs: Long): List<InviteRow> {
    val t = inviteTerms(status)
    val theirs = (status?.host?.list ?: emptyList()).associateBy { it.mark }
    val mineByMark = mine.associateBy { it.mark }

    /** One invitation, from this phone's record, the server's, or both. */
    data class One(
        val mark: String,
        val made: Long,
        val until: Long,
        val code: MyCode?,
        val host: HostInvite?,
        val state: String,
    )

    // Marks from both sources, each once; a stable sort keeps this phone's marks ahead of the
    // server's when two were made at the same moment.
    return (mine.map { it.mark } + theirs.keys).distinct().map { m ->
        val code = mineByMark[m]
        val it = theirs[m]
        // This phone's record wins for both dates; the server's is used only when this phone has
        // none.
        val madeMs = code?.madeMs ?: it?.madeMs ?: 0L
        val validUntilMs = code?.validUntilMs ?: it?.validUntilMs ?: 0L
        // The server's state wins once it is past "open".
        val from = when {
            it != null && it.state != "open" -> it.state
            // A cancel made here shows only while the server still says "open" or has no record of
            // the mark.
            code?.cancelled == true -> "cancelled"
            // Strictly after: at exactly validUntilMs the invitation still counts as open.
            nowMs > validUntilMs -> "expired"
            else -> "open"
        }
        One(m, madeMs, validUntilMs, code, it, from)
    }.sortedBy { it.made }.mapIndexed { index, one ->
        val number = index + 1
        val host = one.host
        // Only a server record can mark an invitation as active today.
        val (howDone, positive) = inviteWord(one.state, host != null && host.today)
        val seat = host?.guestSeat?.let { "Partner $it" }
        val row = when (one.state) {
            "vouching", "asked" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                facts = listOf("Someone used it. Nothing to do."),
            )
            "expired" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                facts = listOf("Not used: it came back to you."),
            )
            "cancelled" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                facts = listOf("It came back to you."),
            )
            "refused" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                facts = listOf("The founder did not accept it."),
            )
            "open" -> InviteRow(
                one.mark, number, one.state, howDone, positive,
                facts = listOfNotNull(
                    validLine(one.until, nowMs),
                    if (one.code == null) "Made on another phone." else null,
                    if (one.code != null && !one.code.registered && host == null)
                        "Not confirmed yet. It is kept on this phone."
                    else null,
                ),
                shown = one.code?.shown,
                mine = one.code,
            )
            "done", "running" -> {
                // A missing or out-of-range day is clamped, e.g. 0 becomes 1 and 9 of 7 becomes 7;
                // t.days must be at least 1 or coerceIn throws.
                val day = (host?.day ?: 0).coerceIn(1, t.days)
                // For example "Partner 4 · day 3 of 7", or "Day 3 of 7" with no seat.
                val progress = listOfNotNull(seat, "day $day of ${t.days}").joinToString(" \u00b7 ")
                    .replaceFirstChar { c -> c.uppercase() }
                // No gift line for an invitation without a gift and nothing paid.
                val gift = host
                    ?.takeIf { h -> !(h.gift == false && h.units <= 0L) }
                    ?.let { h -> "+" + plata(h.units) }
                // Progress is day over days, e.g. 3 of 7 gives about 0.43.
                InviteRow(
                    one.mark, number, one.state, howDone, positive, progress, gift,
                    listOfNotNull(
                        if (one.state == "running" && (host == null || !host.today))
                            "Their phone is off or paused. Earn shows them how to keep it running."
                        else "Their phone earned ${host?.earned ?: 0} of ${days(day.toLong())}.",
                        if (one.state == "running" && host != null && host.today && !host.ownToday)
                            "Your phone has not earned today yet. Your share waits for it."
                        else null,
                        if (host == null || host.shared >= host.earned) null
                        else "Both phones earned on ${days(host.shared.toLong())}: those are your paid days.",
                        if (host?.gift == false) "No gift with this one: the gift budget was used up." else null,
                    ),
                    day.toFloat() / t.days,
                )
            }
            else -> InviteRow(one.mark, number, one.state, howDone, positive)
        }
        // Finished invitations stay listed for a week (604800000 ms) after their end.
        if (row.state in setOf("expired", "cancelled", "refused") && nowMs - one.until > 604800000L) null
        else row
    }.filterNotNull().reversed() // newest first
}

fun giftMissedLine(day: Int) = "Day $day: no gift."

/** The gift panel for an invitee whose invitation is running or done;
 *  null otherwise. */
fun giftView(g: GuestStatus?, t: InviteTerms): GiftView? {
    if (g == null || (g.state != "running" && g.state != "done")) return null
    val total = plata(t.guestTotal)
    // Checked before "done", so an invitation without a gift never shows as complete.
    if (g.gift == false) return GiftView(
        "GIFT",
        miss = "No gift with this invitation: the gift budget was used up.",
        closed = true,
    )
    if (g.state == "done") return GiftView(
        "GIFT · COMPLETE",
        miss = "${plata(g.units)} of $total PLATA received.",
        closed = true,
    )
    // Only a running invitation reaches here; its gift is not yet known.
    if (g.gift == null) return GiftView(
        "GIFT",
        miss = "Gift: being checked.",
    )
    val day = g.day.coerceIn(1, t.days)
    // 'd' marks a day whose gift was earned.
    val today = g.days.getOrNull(day - 1) == 'd'
    // For example day 7 of 7 leaves 0, shown as "Last day".
    val left = t.days - day
    return GiftView(
        title = "GIFT · DAY $day OF ${t.days}",
        what = if (today) "+${plata(t.aDayGuest)} today" else "No gift yet today",
        today = today,
        // One mark per day of the window, 'l' for days still to come.
        strip = g.days.padEnd(t.days, 'l').take(t.days),
        daysIn = day - 1,
        received = "${plata(g.units)} of $total PLATA received",
        meaning = if (left <= 0) "Last day" else "${days(left.toLong())} left",
        // 1-based day of the last missed gift so far, if any.
        yetDay = g.days.take(day).lastIndexOf('m').takeIf { it >= 0 }?.plus(1),
    )
}

/** The line shown to an invitee while a taken invitation waits for
 *  the founder; null when there is nothing to say. */
internal fun inviteWaitLine(
    task: JoinTask?,
    status: InviteStatus?,
    answeredAt: Long?,
    nowMs: Long,
): String? {
    if (task?.invite == null) return null
    // Without the moment the invitation was kept there is nothing to compare an answer against.
    val keptAt = task.keptAt ?: return null
    // Only an answer that came after the invitation was kept counts.
    val guest = status
        ?.takeIf { answeredAt != null && answeredAt >= keptAt }
        ?.guest
    return when {
        guest?.state == "asked" ->
            "Waiting for the founder to accept it."
        guest?.state == "refused" ->
            "This invitation was refused."
        // No guest record in an answer after keeping, and more than 3 minutes (180000 ms) since
        // keeping.
        guest == null &&
            answeredAt != null &&
            answeredAt >= keptAt &&
            nowMs - keptAt > 180000L ->
            "This invitation is no longer valid. Your request was sent: tell the founder who you are."
        else -> null
    }
}

/** The request sheet with the taken invitation's code cleared, keeping
 *  only what was asked before. */
internal fun shownAsk(ask: AskState, task: JoinTask?): AskState =
    if (task?.invite != null && ask.text.contains(task.invite))
        /**
         * All fields except asked go back to their defaults.
         */
        AskState(asked = ask.asked) else ask

/** How often, in milliseconds, to ask for the invitation status at
 *  this moment; null when not at all. */
internal fun inviteAskEvery(
    stage: SeatStage,
    task: JoinTask?,
    status: InviteStatus?,
    onInviteScreen: Boolean,
): Long? =
    when {
        // 10 s until the first answer, 30 s on the invitations screen, otherwise 60 s while
        // blocked as "not_partner" and 5 min in other cases.
        stage is SeatStage.Seated ->
            when {
                status == null -> 10000L
                !onInviteScreen -> when (status.host.block) {
                    "not_partner" -> 60000L
                    else -> 300000L
                }
                else -> 30000L
            }
        // An invitee still waiting on a kept invitation.
        task?.invite != null && task.keptAt != null &&
            (stage is SeatStage.Waiting || stage == SeatStage.NotAsked) -> 30000L
        else -> null
    }

/** News from the difference between two answers about invitations. */
fun inviteNews(old: InviteStatus?, new: InviteStatus): List<InviteNotice> {
    if (old == null) return emptyList() // the first answer is the starting line
    val t = inviteTerms(new)
    val out = mutableListOf<InviteNotice>()
    val g = new.guest
    val og = old.guest
    if (g != null && og != null) {
        // Only a rise in units is news; a drop says nothing.
        if (g.units > og.units) {
            val day = g.day.coerceIn(1, t.days)
            out += InviteNotice(
                61,
                "Day $day of ${t.days}: +${plata(g.units - og.units)} PLATA",
                "Gift for earning today. ${plata(g.units)} of ${plata(t.guestTotal)} received.",
            )
        }
        // A new missed mark since the last answer.
        val miss = g.days.count { it == 'm' }
        // Counts are compared, not positions: one missed mark before and two now gives one notice.
        if (miss > og.days.count { it == 'm' })
            out += InviteNotice(
                62,
                "No gift yesterday",
                "Your phone did not earn. Tap to see why.",
            )
    }
    val oldByMark = old.host.list.associateBy { it.mark }
    for (i in new.host.list) {
        // Invitations new in this answer give no notice; only those in both answers are compared.
        val o = oldByMark[i.mark] ?: continue
        val who = i.guestSeat?.let { "Partner $it" } ?: "Their phone"
        if (i.units > o.units)
            out += InviteNotice(
                63,
                "+${plata(i.units - o.units)} PLATA from your invitation",
                "$who earned today. Day ${i.day.coerceIn(1, t.days)} of ${t.days}.",
            )
        val used = setOf("open", "asked", "vouching")
        when {
            // Only the first matching case applies, so a jump from "open" straight to "running"
            // gives just the joined notice.
            o.state in used && i.state == "running" ->
                out += InviteNotice(
                    64, "Your invitation was used",
                    (i.guestSeat?.let { "Partner $it joined." } ?: "They joined.") +
                        if (i.gift == false) " No gift with this one." else " You are paid each day both phones earn.",
                )
            o.state == "open" && (i.state == "asked" || i.state == "vouching") ->
                out += InviteNotice(64, "Your invitation was used", "It is being accepted.")
            else -> {}
        }
    }
    return out
}
