package org.telnotix.wallet

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** How long to wait for the join to be recorded before sending it again. */
const val JOIN_RECORD_WAIT_MS = 3 * 60_000L

/** How long to wait before sending the note again. */
const val JOIN_NOTE_RETRY_MS = 2 * 60_000L

/** After this long since saving, the join is given up. */
const val JOIN_GIVE_UP_MS = 24 * 3_600_000L

/**
 * Decides the next step of a pending join from what is known now.
 * Every waiting case says how long to wait.
 */
fun joinNext(
    task: JoinTask?,
    torPercent: Int?,
    testNetwork: Boolean,
    answer: JoinAnswer?,
    asked: Boolean,
    now: Long,
): JoinStep {
    if (task == null || !task.active) return JoinStep.Stop
    // This is checked before the connection, so a join saved more than 24 h ago ends even while
    // offline. Exactly 24 h does not end it yet.
    if (now - task.savedAt > JOIN_GIVE_UP_MS) return JoinStep.GiveUp
    // On a real network nothing is sent until the private connection is complete.
    if (!testNetwork && (torPercent ?: 0) < 100) return JoinStep.Connecting(torPercent ?: 0)

    if (answer == null) {
        // Already asked: wait for the answer.
        return if (asked) JoinStep.Wait(15_000) else JoinStep.Ask
    }
    // A seat finishes the join even if the answer is not marked as recorded.
    if (answer.seated) return JoinStep.Finish
    if (!answer.recorded) {
        val sent = task.joinSentAt
        // With the join sent at 0, it waits until 3 min and then sends again. A join never sent is
        // sent at once.
        return if (sent != null && now - sent < JOIN_RECORD_WAIT_MS) JoinStep.Wait(5_000) else JoinStep.SendJoin
    }
    // On the test network, being recorded is enough and no note is sent.
    if (testNetwork) return JoinStep.Finish
    val noteSent = task.noteSentAt
    // The first note goes at once, and later ones go every 2 minutes until the join is seated.
    return if (noteSent == null || now - noteSent >= JOIN_NOTE_RETRY_MS) JoinStep.SendNote else JoinStep.Wait(10_000)
}

/**
 * Uses the phone's default time zone. Locale.US keeps the digits ASCII.
 */
private fun clock(ms: Long) = SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))

/** Seconds for the first 90 s, then the clock time. */
private fun since(from: Long, now: Long): String {
    // A clock that moved back shows 0 s. At 89 s it shows "89 s", and at 90 s the time it started.
    val s = ((now - from).coerceAtLeast(0)) / 1_000
    return if (s < 90) "$s s" else clock(from)
}

/**
 * The whole join as one picture: what we recorded, what left the phone, what the
 * receiving side knows, and where the new member stands.
 */
fun joinRoad(task: JoinTask?, chain: JoinChain, torPercent: Int?, now: Long): JoinRoad {
    // With needed 0, vouches alone never count as accepted. With needed 3, three vouches do.
    val accepted = chain.seat != null || (chain.needed > 0 && chain.vouches >= chain.needed)
    val keptAt = task?.keptAt ?: chain.keptBefore
    // Receipt is inferred from any later evidence, even without a kept time.
    val kept = keptAt != null || chain.vouches > 0 || accepted || (chain.testNetwork && chain.recorded)
    val sent = kept || task?.noteSentAt != null || (chain.testNetwork && task?.joinSentAt != null)
    // A send failure is hidden once receipt is known. Since accepted implies kept, a failed join
    // is never also accepted.
    val failed = task?.failed != null && !kept
    val invited = task?.invite != null
    // The recipient as shown to the user.
    val to = if (chain.testNetwork) "the test network" else "the founder"

    // When accepted, the count shows at least needed, so a seat with 1 of 3 vouches reads "3 of
    // 3".
    val steps = listOf(
        ProgressStep("Saved on this phone", null, StepState.Done, task?.let { since(it.savedAt, now) }),
        ProgressStep(
            "Sent privately to $to",
            when {
                failed -> task?.failed
                sent -> null
                torPercent != null && torPercent < 100 -> "Private connection $torPercent%. Usually 1 to 3 minutes the first time."
                else -> "Connected. Sending now."
            },
            when { sent -> StepState.Done; failed -> StepState.Failed; else -> StepState.Now },
            task?.let {
                // The note time is shown in preference to the join time.
                val at = it.noteSentAt ?: it.joinSentAt
                if (at != null && sent) clock(at) else if (!sent && !failed) since(it.savedAt, now) else null
            },
        ),
        ProgressStep(
            if (invited) "Invitation received" else "Received by $to",
            when {
                kept && !chain.testNetwork -> "Only the founder can read it."
                sent && !kept -> "Not confirmed yet. It may still arrive."
                else -> null
            },
            when { kept -> StepState.Done; sent -> StepState.Now; else -> StepState.Later },
            keptAt?.let(::clock),
        ),
        ProgressStep(
            "Vouches: ${if (accepted) chain.needed.coerceAtLeast(chain.vouches) else chain.vouches} of ${chain.needed}",
            when {
                accepted -> null
                kept -> if (chain.testNetwork) "Test founders vouch within a minute."
                        else if (invited) "The founder's phone accepts it for you."
                        else "The founder vouches after reading your request."
                else -> null
            },
            if (accepted) StepState.Done else if (kept) StepState.Now else StepState.Later,
            null,
        ),
        ProgressStep(
            "You start earning",
            // A note only once accepted and not earning yet.
            when {
                chain.earning -> null
                !accepted -> null
                chain.stopped != null -> "${chain.stopped}."
                else -> "Usually within 10 minutes."
            },
            if (chain.earning) StepState.Done else if (accepted) StepState.Now else StepState.Later,
            null,
        ),
    )

    val title: String
    val hint: String
    when {
        // Only the failed cases return true, and they come first so a failure is never shown as
        // waiting.
        failed && invited -> { title = "Invitation not sent"; hint = "Nothing was sent. Your invitation is kept: tap to try again."; return JoinRoad(title, hint, steps, true) }
        failed -> { title = "Request not sent"; hint = "Nothing was sent. Your details are kept: tap to try again."; return JoinRoad(title, hint, steps, true) }
        accepted -> {
            title = "You are accepted"
            val who = chain.seat?.let { "Partner $it. " } ?: ""
            // For example, "Paused: Low battery" becomes "Not earning yet: low battery."
            val pause = chain.stopped
            // The pause reason follows "Not earning yet: " starting in lower case.
            val note = if (chain.earning || pause == null)
                "Keep Plata running: it earns by itself."
            else "Not earning yet: ${pause.removePrefix("Paused: ").replaceFirstChar { it.lowercase() }}."
            hint = who + note
        }
        kept -> { title = "Waiting for vouches"; hint = "Nothing to do. You get a notification when you are accepted." }
        invited -> { title = if (sent) "Invitation sent" else "Invitation saved"; hint = "You can close Plata. It sends by itself and tells you what happens." }
        else -> { title = "Request saved"; hint = "You can close Plata. It sends by itself and tells you what happens." }
    }
    return JoinRoad(title, hint, steps, false)
}
