package org.telnotix.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The card shown once an invitation is found: its title, what it pays each day and in all,
 *  and the choice to join with it or without it. */
@Composable
fun ColumnScope.InviteFoundCard(
    found: InviteFound,
    terms: InviteTerms,
    rate: Long?,
    onJoin: () -> Unit,
    onWithout: () -> Unit,
) {
    val design = LocalDesign.current
    Spacer(Modifier.height(8.dp))
    Column(
        plate(Modifier.fillMaxWidth(), design, fill = true)
            .padding(horizontal = 20.dp, vertical = 18.dp),
    ) {
        PlateLabel("Invitation found")
        Spacer(Modifier.height(8.dp))
        Text(
            inviteFoundTitle(found.seat), color = design.text, fontSize = 24.sp, lineHeight = 30.sp,
        )
        Spacer(Modifier.height(14.dp))
        PlateLine()
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Each of the three figures takes weight 1, so each gets a third of the row whatever
            // its text length.
            Figure(
                "EACH DAY", "+${plata(terms.aDayGuest)}", design.positive, Modifier.weight(1f),
            )
            Figure(
                "FOR", "${terms.days} days", design.text, Modifier.weight(1f),
            )
            Figure(
                "IN ALL", "${plata(terms.guestTotal)} PLATA", design.text, Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Paid each day your phone earns. No form, no wait.",
            color = design.textMuted, fontSize = 14.sp, lineHeight = 20.sp,
        )
    }
    Spacer(Modifier.height(16.dp))
    BigButton("Join", onClick = onJoin)
    Spacer(Modifier.height(12.dp))
    // The rate is passed on to dataPerHour as it is, null included.
    Text(
        text = "Joining makes your phone a partner: it helps confirm payments and earns " +
            "PLATA. ${dataPerHour(rate)}.",
        color = design.textMuted, fontSize = 14.sp, lineHeight = 20.sp,
    )
    Spacer(Modifier.height(16.dp))
    // Taking all free height here pushes the secondary button to the bottom of the caller's
    // column, which is why this card is a ColumnScope extension. The 16 dp spacer above still
    // keeps a gap when no height is left.
    Spacer(Modifier.weight(1f))
    SecondaryButton(
        text = "Join without this invitation",
        height = 56.dp,
        onClick = onWithout,
    )
    Spacer(Modifier.height(24.dp))
}

/** The invitation code entry: a button until typing starts, then the paste field with its hint
 *  or the problem found in what was typed. */
@Composable
fun InviteCodeEntry(s: InvitesState, act: InviteActions) {
    val design = LocalDesign.current
    if (!s.typing) {
        TextButton(
            onClick = act.openCode,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                "Got an invitation code?",
                color = design.textMuted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Stop here so the field and its hint appear only after typing starts.
        return
    }
    OutlinedTextField(
        value = s.typed,
        onValueChange = act.code,
        modifier = Modifier.fillMaxWidth(),
        enabled = true,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
        label = { Text("Invitation code") },
        shape = fieldShape(),
    )
    Spacer(Modifier.height(6.dp))
    // A problem found in the typed text takes the place of the hint. The hint shows only while
    // typedProblem is null.
    Text(
        text = s.typedProblem ?: "Paste the link, the message or the code.",
        color = design.textMuted, fontSize = 14.sp, lineHeight = 19.sp,
    )
}
