/*
 * Models a payment moving through its stages, turns that state into display steps, draws it in two
 * Compose views and waits for the payment to settle. PaymentProgress is immutable: at() and
 * failed() return changed copies, and at() records in reached when each stage began so timeOf can
 * measure it from startMs. paymentSteps derives every step's state from the current stage and
 * whether a screen lock is used. PaymentProgressView and PaymentBox recompute those steps from a
 * clock that ticks only while the payment is active. awaitFinal runs a polling loop and an
 * optional push reader side by side, and the first balance whose nonce passes the old one wins.
 */
package org.telnotix.wallet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.telnotix.Balance

/** Where the payment is and where it's been. */
data class PaymentProgress(
    val units: Long,
    val to: String,
    val stage: PayStage,
    val withLock: Boolean = false,
    val failedAt: PayStage? = null,
    val reason: String? = null,
    val stageMs: Long = 0,
    val balanceAfter: Long? = null,
    val startMs: Long = stageMs,
    val reached: Map<PayStage, Long> = emptyMap(),
    /** The block a confirmed send landed in. */
    val block: Long? = null,
) {
    /**
     * Only Approving, Sending and Confirming count as active; the views use this to keep their
     * clocks running and to show the learn card.
     */
    val active get() = stage == PayStage.Approving || stage == PayStage.Sending ||
        stage == PayStage.Confirming

    /** Move to `next`, keeping where the others were reached. */
    fun at(next: PayStage, nowMs: Long) = copy(
        stage = next,
        stageMs = nowMs,
        reached = reached + (next to nowMs),
    )

    /** How long after we began the wallet reached `stage`, if it did. */
    fun timeOf(stage: PayStage): String? {
        // A stage never entered through at() has no entry, so this gives null; failed() adds
        // nothing to reached.
        val at = reached[stage] ?: return null
        // For example, startMs 1000 and Sending reached at 4500 gives stepTime(3500).
        return stepTime(at - startMs)
    }

    /**
     * Leaves reached unchanged and records in failedAt the step that broke, which paymentSteps
     * then marks as Failed.
     */
    fun failed(at: PayStage, why: String, nowMs: Long) = copy(
        stage = PayStage.Failed,
        failedAt = at,
        reason = why,
        stageMs = nowMs,
    )
}

// The fee charged per payment, in units.
const val PAYMENT_FEE_UNITS = 1000L

/** The steps of a payment with their times: "Checked", then approval
 *  (only with a screen lock), sending and confirming. nowMs only matters
 *  while a step is still running. */
fun paymentSteps(
    p: PaymentProgress,
    nowMs: Long,
    compact: Boolean = false,
): List<ProgressStep> {
    // Whole seconds spent in the current stage, floored and never negative; stageMs 10_000 and
    // nowMs 13_700 give 3.
    val elapsed = (((nowMs - p.stageMs).coerceAtLeast(0)) / 1000).toInt()

    // The Approving step exists only with a screen lock, so the route has two or three steps.
    val route = listOfNotNull(
        PayStage.Approving.takeIf { p.withLock },
        PayStage.Sending,
        PayStage.Confirming,
    )
    // The step the payment is on or stopped at: a failure without failedAt is placed at Sending,
    // Final has none, and Unconfirmed points at Confirming.
    val keep = when (p.stage) {
        PayStage.Failed -> p.failedAt ?: PayStage.Sending
        PayStage.Final -> null
        PayStage.Unconfirmed -> PayStage.Confirming
        else -> p.stage
    }
    // Final sets dropFrom past the end, so every step is Done; a keep not in the route gives -1,
    // which makes every step Later.
    val dropFrom = if (keep == null) route.size else route.indexOf(keep)

    val list = mutableListOf<ProgressStep>()
    // The Checked step always comes first, Done at time zero; its compact form shows only the fee
    // because PaymentBox prints recipient and amount in its own header.
    list.add(
        ProgressStep(
            "Checked",
            if (compact) {
                "Plus a fee of ${formatPhoneExact(PAYMENT_FEE_UNITS)} PLATA"
            } else {
                "${formatPhoneExact(p.units)} PLATA to ${shortAddress(p.to)}, " +
                    "fee ${formatPhoneExact(PAYMENT_FEE_UNITS)} PLATA"
            },
            StepState.Done,
            stepTime(0),
        )
    )

    // With a lock and stage Sending, dropFrom is 1: Approving is Done, Sending is Now and
    // Confirming is Later.
    route.forEachIndexed { i, stage ->
        val state = when {
            i < dropFrom -> StepState.Done
            i > dropFrom -> StepState.Later
            // The step a failure or an unconfirmed payment stopped at is drawn as Failed, not Now.
            p.stage == PayStage.Failed || p.stage == PayStage.Unconfirmed ->
                StepState.Failed
            else -> StepState.Now
        }
        // after a flat failure the later steps are not drawn
        if (p.stage == PayStage.Failed && i > dropFrom) return@forEachIndexed

        // A finished step's time is when the next stage was reached, which is when this step
        // ended.
        val (title, detail, time) = when (stage) {
            PayStage.Approving -> Triple(
                "Approved with your screen lock",
                when (state) {
                    StepState.Now -> "Waiting for your fingerprint, face or PIN"
                    StepState.Failed -> p.reason
                    else -> null
                },
                if (state == StepState.Done) p.timeOf(PayStage.Sending) else null,
            )
            PayStage.Sending -> Triple(
                if (compact) "Signed on this phone and sent" else "Signed and sent",
                when (state) {
                    StepState.Now -> "Usually 2 to 10 seconds ($elapsed s)"
                    StepState.Done -> "The network accepted it"
                    StepState.Failed -> p.reason
                    else -> null
                },
                if (state == StepState.Done) p.timeOf(PayStage.Confirming) else null,
            )
            else -> Triple(
                if (p.stage == PayStage.Final && p.block != null) {
                    "Final in block ${formatCount(p.block)}"
                } else {
                    "Final"
                },
                when {
                    // Final is checked first, so its message wins over the state checks below it.
                    p.stage == PayStage.Final ->
                        "Confirmed." + (p.balanceAfter?.let {
                            " Balance now ${formatPhoneExact(it)} PLATA."
                        } ?: "")
                    state == StepState.Now ->
                        "About 8 seconds ($elapsed s)"
                    // Reached when Confirming is the Failed step of an Unconfirmed payment.
                    p.stage == PayStage.Unconfirmed ->
                        "Not confirmed yet. It may still go through: " +
                            "check the balance before sending again."
                    else -> null
                },
                if (p.stage == PayStage.Final) p.timeOf(PayStage.Final) else null,
            )
        }
        val s = if (p.stage == PayStage.Final) StepState.Done else state
        list.add(ProgressStep(title, detail, s, time))
    }
    return list
}

@Composable
fun PaymentProgressView(p: PaymentProgress) {
    // Gentle ticker for the live elapsed-seconds readout.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop never sees a new p; it ends because any change of stage or of active cancels the
    // effect and starts it again.
    LaunchedEffect(p.stage, p.active) {
        // Refreshes at once on each restart, so the readout after a stage change is never up to a
        // second old.
        nowMs.longValue = System.currentTimeMillis()
        while (p.active) {
            delay(1000)
            nowMs.longValue = System.currentTimeMillis()
        }
    }
    // Reading longValue here makes each tick recompose and rebuild the steps.
    ProgressSteps(paymentSteps(p, nowMs.longValue))

    if (p.active) {
        Spacer(Modifier.height(10.dp))
        LearnCard()
    }
}

/** The headline for the payment's current stage. */
fun paymentHeadline(p: PaymentProgress): String = when (p.stage) {
    PayStage.Failed -> "NOTHING WAS SENT"
    PayStage.Final -> "FINAL. IT CAN NEVER BE UNDONE."
    PayStage.Unconfirmed -> "NOT CONFIRMED YET"
    else -> "ON ITS WAY"
}

/** A compact card for a payment: recipient and amount, the headline with
 *  the elapsed time, and the step trail. A finished payment that is not
 *  final gets a close button, a failed one also a retry button. */
@Composable
fun PaymentBox(
    p: PaymentProgress,
    onClose: () -> Unit,
    onRetry: () -> Unit = {},
    nowMs: Long? = null,
) {
    // Colours for the border, headline and text all come from this design.
    val design = LocalDesign.current

    // The live elapsed clock ticks every 100ms. A fixed nowMs has
    // nothing to tick.
    val now = remember { mutableLongStateOf(nowMs ?: System.currentTimeMillis()) }
    LaunchedEffect(p.stage, p.active, nowMs) {
        // A fixed nowMs skips the ticking loop, so the card always shows the same elapsed time.
        if (nowMs != null) return@LaunchedEffect
        now.longValue = System.currentTimeMillis()
        while (p.active) {
            delay(100)
            now.longValue = System.currentTimeMillis()
        }
    }

    // It drops in from above. A fixed nowMs stays put.
    val drop = remember { Animatable(if (nowMs != null) 1f else 0f) }
    // Runs once per entry into composition; with a fixed nowMs drop already sits at 1, so nothing
    // moves.
    LaunchedEffect(Unit) { drop.animateTo(1f, tween(durationMillis = 500)) }

    // Red for a failed or unconfirmed payment, green for Final, the tint colour while it runs.
    val border = when (p.stage) {
        PayStage.Failed, PayStage.Unconfirmed -> design.negative.copy(alpha = 0.7f)
        PayStage.Final -> design.positive.copy(alpha = 0.7f)
        else -> design.tint.copy(alpha = 0.6f)
    }

    val shape = plateShape()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(drop.value)
            .offset(y = ((1f - drop.value) * -14f).dp)
            .glass(design, shape)
            .edge(1.dp, border, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "To ${shortAddress(p.to)}",
                fontFamily = FontFamily.Monospace,
                fontSize = 15.sp,
                color = design.text,
                modifier = Modifier.weight(1f),
            )
            Text(
                "-${formatPhone(p.units)}",
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                color = design.text,
            )
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text(
                paymentHeadline(p),
                fontSize = 11.sp,
                letterSpacing = 1.5.sp,
                color = when (p.stage) {
                    PayStage.Failed, PayStage.Unconfirmed -> design.negative
                    PayStage.Final -> design.positive
                    else -> design.textMuted
                },
                modifier = Modifier.weight(1f),
            )
            // Live while it runs, frozen when final
            val frozenAt = p.reached[PayStage.Final]
            // Final uses the moment it was reached, an active payment the ticking clock, any other
            // stage the time of its last change; startMs 0 and a failure at 6200 give
            // stepTime(6200).
            val elapsedMs = (frozenAt ?: if (p.active) now.longValue else p.stageMs) -
                p.startMs
            Text(
                stepTime(elapsedMs),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                color = design.textMuted,
            )
        }
        Spacer(Modifier.height(8.dp))
        StepTrail(paymentSteps(p, now.longValue, compact = true))
        // Any ended stage other than Final gets Close, and only Failed also gets Retry.
        if (!p.active && p.stage != PayStage.Final) {
            Row(
                Modifier.align(Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                if (p.stage == PayStage.Failed) {
                    TextButton(onClick = onRetry) { Text("Retry") }
                }
                TextButton(onClick = onClose) { Text("Close") }
            }
        }
    }

    // The learn card shows below the box only while the payment is active.
    if (p.active) {
        Spacer(Modifier.height(10.dp))
        LearnCard()
    }
}

/**
 * Waits until the account's nonce moves past [nonceBefore]. The balance is
 * polled every [pollMs]; if [pushed] is given, pushed updates are read in
 * parallel, and a null or failed read waits a second before the next one.
 * Returns the first balance with a higher nonce, or null after [timeoutMs].
 */
suspend fun awaitFinal(
    nonceBefore: Long,
    balance: suspend () -> Balance,
    pushed: (suspend () -> Balance?)? = null,
    timeoutMs: Long = 60_000,
    pollMs: Long = 1_000,
): Balance? {
    // Whichever loop first sees a higher nonce completes this; a second complete call on it does
    // nothing.
    val done = CompletableDeferred<Balance>()
    // A scope of its own, not tied to the caller, so the finally block must cancel it;
    // SupervisorJob keeps one loop's failure from cancelling the other.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    try {
        scope.launch {
            while (!done.isCompleted) {
                // Polling waits before its first read, and a read that throws is skipped until the
                // next interval.
                delay(pollMs)
                val b = runCatching { balance() }.getOrNull() ?: continue
                if (b.nonce > nonceBefore) done.complete(b)
            }
        }
        pushed?.let { read ->
            scope.launch {
                while (!done.isCompleted) {
                    // A null or thrown read waits a second; a balance whose nonce is not above
                    // nonceBefore goes straight into the next read with no delay.
                    val b = runCatching { read() }.getOrNull()
                    when {
                        b != null && b.nonce > nonceBefore -> done.complete(b)
                        b == null -> delay(1_000)
                    }
                }
            }
        }
        // Null if neither loop succeeds in time; the defaults allow about 60 polls.
        return withTimeoutOrNull(timeoutMs) { done.await() }
    } finally {
        // Stops both loops on every exit: success, timeout or cancellation of the caller.
        scope.cancel()
    }
}
