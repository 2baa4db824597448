/*
 * Draws the wallet's own screens: the first screen, the 24 backup words, restoring from words,
 * sending and receiving. Each screen is stateless. It reads one state object or a few plain values
 * and hands every edit and tap back through callbacks, so nothing changes until the caller passes
 * new values. Each one has the same shape: a Page, a scrolling column weighted to fill the middle,
 * and a main button pinned under it. While work runs (busy, restoring, sending), the buttons and
 * fields that would start it again are disabled.
 */
package org.telnotix.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The wallet's own screens: a new wallet, its 24 words, restoring it, sending and receiving.

/** The first screen on a phone without a wallet: make one, or restore one from its words. */
@Composable
fun WelcomeScreen(
    onCreate: () -> Unit,
    onRestore: () -> Unit,
    busy: Boolean,
    error: String?,
) {
    Page {
        val design = LocalDesign.current
        // Weighted spacers above and below the logo center it in the free height and push the
        // buttons to the bottom.
        Spacer(Modifier.weight(1f))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            LogoMark(64.dp)
            Spacer(Modifier.height(14.dp))
            Wordmark(16.dp)
        }
        Spacer(Modifier.weight(1f))
        // An error from a failed create or restore shows just above the buttons.
        error?.let {
            Text(it, color = design.negative, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(12.dp))
        }
        // busy disables both the create button and the restore link, so only one can start.
        BigButton(if (busy) "Creating..." else "Create a wallet", enabled = !busy, onClick = onCreate)
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onRestore, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Restore with 24 words", color = design.textMuted, fontSize = 15.sp)
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** The 24 backup words, numbered. [first] is the screen right after the wallet was made. */
@Composable
fun BackupScreen(words: List<String>, first: Boolean, onDone: () -> Unit) {
    Page {
        val design = LocalDesign.current
        // Right after creation there is no top bar and no way back, and the title moves into the
        // scrolling column. Later, the top bar's back calls onDone.
        if (first) Spacer(Modifier.height(16.dp)) else TopBar("Your 24 words", onDone)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (first) {
                Text("Your 24 words", color = design.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
            }
            Text(
                "Write them down in this order. They are the only way to open this wallet on another phone.",
                color = design.textMuted, fontSize = 15.sp, lineHeight = 21.sp,
            )
            Spacer(Modifier.height(16.dp))
            Column(
                Modifier.fillMaxWidth().plate(design).padding(horizontal = 18.dp, vertical = 14.dp),
            ) {
                // Two columns: 1-12 on the left, 13-24 on the right.
                val half = (words.size + 1) / 2
                // half is rounded up. 24 words give 12 rows, with word i on the left and word i+12
                // on the right. 23 words give half 12, and the last row's right cell finds nothing
                // at index 23.
                for (i in 0 until half) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Word(i + 1, words[i], Modifier.weight(1f))
                        // getOrNull leaves the right cell empty when the word count is odd.
                        words.getOrNull(i + half)?.let { Word(i + half + 1, it, Modifier.weight(1f)) }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        BigButton(if (first) "I saved them" else "Done", onClick = onDone)
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun Word(n: Int, word: String, modifier: Modifier) {
    val design = LocalDesign.current
    Row(modifier) {
        // The number column is a fixed 28 dp, so the words line up down the rows.
        Text("$n", color = design.textMuted, fontSize = 14.sp, modifier = Modifier.width(28.dp),
            fontFamily = FontFamily.Monospace)
        Text(word, color = design.text, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
    }
}

/** Typing or pasting the 24 words of a wallet to open it on this phone. */
@Composable
fun RestoreScreen(
    state: RestoreState,
    onChange: (String) -> Unit,
    onPaste: () -> Unit,
    onRestore: () -> Unit,
    onBack: () -> Unit,
) {
    Page {
        val design = LocalDesign.current
        TopBar("Restore", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The notice, when there is one, shows above the field.
            state.notice?.let {
                Text(it, color = design.text, fontSize = 15.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(12.dp))
            }
            // The field and the Paste button are disabled while restoring. The word count under
            // the field comes from state.count, not from the text here.
            OutlinedTextField(
                value = state.words,
                onValueChange = onChange,
                label = { Text("Your 24 words") },
                supportingText = { Text("${state.count} of 24 words") },
                enabled = !state.restoring,
                minLines = 4,
                shape = fieldShape(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(onClick = onPaste, enabled = !state.restoring) {
                Text("Paste", color = MaterialTheme.colorScheme.primary)
            }
            state.error?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = design.negative, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The restore button is also disabled while restoring and reads "Restoring..." meanwhile.
        BigButton(if (state.restoring) "Restoring..." else "Restore", enabled = !state.restoring, onClick = onRestore)
        Spacer(Modifier.height(16.dp))
    }
}

/** Sending PLATA: the address (typed, pasted or scanned) and the amount. */
@Composable
fun SendScreen(
    state: SendState,
    onRecipient: (String) -> Unit,
    onAmount: (String) -> Unit,
    onPaste: () -> Unit,
    onScan: () -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit,
) {
    Page {
        val design = LocalDesign.current
        TopBar("Send", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The balance line appears only once the units are known.
            state.units?.let {
                Text("You have ${formatPhone(it)} PLATA", color = design.textMuted, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
            }
            if (state.scanOffered) {
                Text(
                    "The network is not reached. Scan the other phone's code to pay it nearby.",
                    color = design.textMuted, fontSize = 14.sp, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(12.dp))
            }
            OutlinedTextField(
                value = state.address,
                onValueChange = onRecipient,
                label = { Text("To") },
                placeholder = { Text("plata1...") },
                supportingText = addressProblem(state.address)?.let { line -> @Composable { Text(line) } },
                isError = addressProblem(state.address) != null,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                shape = fieldShape(),
                modifier = Modifier.fillMaxWidth(),
            )
            Row {
                TextButton(onClick = onPaste) { Text("Paste", color = MaterialTheme.colorScheme.primary) }
                TextButton(onClick = onScan) { Text("Scan", color = MaterialTheme.colorScheme.primary) }
            }
            Spacer(Modifier.height(8.dp))
            AmountField(state.amount, onAmount)
            Spacer(Modifier.height(6.dp))
            // The fee shown is fixed at formatPhoneExact(1000L) and is not read from the state.
            Text("Network fee ${formatPhoneExact(1000L)} PLATA", color = design.textMuted, fontSize = 13.sp)
            state.error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = design.negative, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Send is enabled only when nothing is sending and both fields are non-blank. Any further
        // checks come back through state.error.
        BigButton(
            if (state.sending) "Sending..." else "Send",
            enabled = !state.sending && state.address.isNotBlank() && state.amount.isNotBlank(),
            onClick = onSend,
        )
        Spacer(Modifier.height(16.dp))
    }
}

/** Receiving: the QR of a payment request for this wallet, its address, and an optional amount. */
@Composable
fun ReceiveScreen(
    address: String,
    qr: ImageBitmap,
    copied: Boolean,
    onCopy: () -> Unit,
    onBack: () -> Unit,
    amount: String,
    asking: Boolean,
    onRequest: () -> Unit,
    onAmount: (String) -> Unit,
    onShare: () -> Unit,
) {
    Page {
        val design = LocalDesign.current
        TopBar("Receive", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(Modifier.background(Color.White, qrShape()).padding(12.dp)) {
                    Image(
                        bitmap = qr,
                        contentDescription = "Code for paying this wallet",
                        modifier = Modifier.size(220.dp),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            PlateLabel("Your address")
            Spacer(Modifier.height(6.dp))
            // An empty address shows "-" instead of an empty grouped string.
            Text(
                if (address.isEmpty()) "-" else groupedAddress(address),
                color = design.text, fontSize = 15.sp, lineHeight = 22.sp, fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(16.dp))
            // After "Ask for an amount" is tapped and asking is set, the amount field takes the
            // button's place.
            if (asking) {
                AmountField(amount, onAmount)
            } else {
                TextButton(onClick = onRequest) {
                    Text("Ask for an amount", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The label reads "Copied" while copied is set. Share sits beside it at the same
            // width.
            Box(Modifier.weight(1f)) { BigButton(if (copied) "Copied" else "Copy", onClick = onCopy) }
            Box(Modifier.weight(1f)) { SecondaryButton("Share", 56.dp, onShare) }
        }
        Spacer(Modifier.height(16.dp))
    }
}
