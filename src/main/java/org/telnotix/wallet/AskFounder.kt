/*
 * Builds the card through which a user asks someone, named by AskState.who, to vouch for them: a
 * form to fill in, then a view of the request's progress. askProblem checks the form, and its
 * answer both appears under the fields and decides whether the send button is enabled.
 * AskFounderCard chooses one of three layouts from stage, editing, keptAtMs, target and vouched.
 * While a request is sending, it reads the clock once a second and passes the time to askSteps,
 * which turns the stage and the elapsed seconds into ProgressStep rows. User input leaves this
 * code only through the AskActions callbacks.
 */
package org.telnotix.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The target's nickname, or "the founder" when there is none. */
fun AskState.who(): String = target?.nickname ?: "the founder"

/**
 * Builds the privacy note shown above the form, using the given name in place of "the founder".
 */
fun askExplained(who: String) =
    "Only $who sees this. Sent privately, never made public."

val ASK_EXPLAINED = askExplained("the founder")

/**
 * The shortest trimmed message allowed, required only when no contact number is given.
 */
const val MESSAGE_MIN = 12

/**
 * Why the request cannot be sent yet. `null` means it can.
 */
fun askProblem(a: AskState): String? {
    // The contact is trimmed once here, so spaces around it count toward neither the length limit
    // nor the character check.
    val contact = a.contact.trim()
    // The first rule that fails wins, so a blank name is reported before any contact problem.
    return when {
        a.name.isBlank() -> "Your name or a nickname ${a.who()} knows."
        a.name.trim().length > 60 -> "Name too long (60 at most)."
        // With no contact, a message of "hello there" (11 characters trimmed) is refused and one
        // of 12 characters passes.
        contact.isEmpty() && a.text.trim().length < MESSAGE_MIN ->
            "Your WhatsApp number, or a message ${a.who()} will recognize."
        // A number with too few digits to be real is not accepted as one.
        contact.isNotEmpty() && contact.count { it.isDigit() } < 6 ->
            "Your WhatsApp number, with its country code."
        // For example, "12 34" has only four digits and is caught by the earlier rule, while a
        // 31-character number or one containing a letter lands here.
        contact.length > 30 || contact.any { !it.isDigit() && it !in "+ -()." } ->
            "Only digits, spaces and + in the number."
        // Measured on the untrimmed text, so leading and trailing whitespace counts toward the
        // 280.
        a.text.length > 280 -> "Message too long (280 at most)."
        else -> null
    }
}

@Composable
fun AskFields(a: AskState, act: AskActions) {
    OutlinedTextField(
        value = a.name, onValueChange = act.name, label = { Text("Your name") },
        singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(
        value = a.contact, onValueChange = act.contact,
        label = { Text("Your WhatsApp number, with country code") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        modifier = Modifier.fillMaxWidth())
    // The label follows the rule in askProblem: when the contact is blank, the message becomes the
    // way to be recognized.
    OutlinedTextField(
        value = a.text, onValueChange = act.text,
        label = {
            Text(if (a.contact.isBlank()) "Or a message ${a.who()} will recognize" else "A few words (optional)")
        },
        placeholder = { Text("Where you met, what you talked about") },
        modifier = Modifier.fillMaxWidth(), minLines = 2)
    // Shows only the first problem as a hint; the send button reads the same result to decide
    // whether it is enabled.
    askProblem(a)?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 19.sp)
    }
}

/**
 * What happened to a request: signed, sent, and then whether it reached the phone,
 * or the form to write one.
 */
@Composable
fun AskFounderCard(a: AskState, act: AskActions) {
    Surface(Modifier.fillMaxWidth(), shape = cardShape(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
            Text(
                "ASK ${a.who().uppercase()} TO VOUCH",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(6.dp))
            val waiting = a.stage == AskStage.Sending
            if (a.stage != AskStage.Idle) {
                // Tick once a second while the request is out, so the wait is visible.
                var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                // Keyed on the stage, so any stage change cancels this loop and starts a new one,
                // whose body runs only if the new stage is Sending.
                LaunchedEffect(a.stage) {
                    while (a.stage == AskStage.Sending) {
                        now = System.currentTimeMillis()
                        kotlinx.coroutines.delay(1_000)
                    }
                }
                ProgressSteps(askSteps(a, now))
                if (waiting) {
                    // Instructions stay on screen while the request is out.
                    Spacer(Modifier.height(10.dp))
                    LearnCard()
                }
                // A retry button appears once sending has ended without a vouch, and it reopens
                // the form through act.open.
                if (!waiting && !a.vouched) {
                    // The label depends on where the request stopped.
                    Spacer(Modifier.height(4.dp))
                    SecondaryButton(
                        when (a.stage) {
                            AskStage.Kept -> "Edit and resend"
                            AskStage.NotConfirmed -> "Send again"
                            else -> "Try again"
                        },
                        52.dp,
                        act.open)
                }
            } else if (a.editing || (a.keptAtMs == null && a.target == null && !a.vouched)) {
                // This branch is reached while editing, or when there is no earlier request (no
                // keptAtMs or target) and no vouch yet.
                Text(
                    askExplained(a.who()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(10.dp))
                AskFields(a, act)
                Spacer(Modifier.height(10.dp))
                BigButton("Send to ${a.who()}", enabled = askProblem(a) == null, onClick = act.send)
                // Offered only when editing an earlier request.
                if (a.editing && (a.keptAtMs != null || a.target != null)) {
                    TextButton(act.close, modifier = Modifier.fillMaxWidth()) {
                        Text("Keep the question as it is")
                    }
                }
            } else {
                // Reached when the card is idle and not editing, but an earlier request, a target
                // or a vouch already exists.
                Text(
                    "The founder vouches only for people they recognize. Send your number or a message.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(10.dp))
                SecondaryButton("Tell the founder who you are", 52.dp, act.open)
            }
        }
    }
}

/**
 * Where the request stands, as steps.
 */
fun askSteps(a: AskState, nowMs: Long): List<ProgressStep> {
    // An accepted vouch replaces the sending steps.
    if (a.vouched) return listOf(
        ProgressStep("Sent privately to ${a.who()}'s phone", null, StepState.Done),
        ProgressStep(
            "${a.who().replaceFirstChar { it.uppercase() }} vouched for you",
            "Your request was accepted.", StepState.Done),
    )
    // Whole seconds since the stage began, floored at zero so a clock behind stageMs shows 0;
    // 5,400 ms gives 5.
    val waited = ((nowMs - a.stageMs).coerceAtLeast(0) / 1000).toInt()
    val steps = mutableListOf<ProgressStep>()
    // The signing step is always shown as done, whatever the stage.
    steps += ProgressStep("Checked", "Signed by your wallet", StepState.Done)
    steps += ProgressStep(
        "Sent privately to ${a.who()}'s phone",
        when (a.stage) {
            AskStage.Sending -> "Up to two minutes ($waited s)"
            // On failure, the stored reason becomes the step's detail line.
            AskStage.Failed -> a.reason
            else -> null
        },
        when (a.stage) {
            AskStage.Sending -> StepState.Now
            AskStage.Failed -> StepState.Failed
            else -> StepState.Done
        })
    // The receipt step is shown unless sending failed.
    if (a.stage != AskStage.Failed) {
        // For example, while Sending the list is Checked done, Sent now with "(0 s)" and then
        // counting, and Received later.
        steps += ProgressStep(
            "Received by ${a.who()}'s phone",
            when (a.stage) {
                AskStage.Kept -> "Only ${a.who()} can read it."
                AskStage.NotConfirmed ->
                    "Not confirmed yet. It may still arrive: vouches show above."
                else -> null
            },
            when (a.stage) {
                // Only Kept marks receipt as done, while NotConfirmed and every other stage leave
                // it as Later.
                AskStage.Kept -> StepState.Done
                AskStage.NotConfirmed -> StepState.Later
                else -> StepState.Later
            })
    }
    return steps
}
