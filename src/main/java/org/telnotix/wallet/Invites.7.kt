package org.telnotix.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Invitations: the signup bonus and the home "Invitations" card that leads to inviting people.
 */

/** The default bonus offered with an invitation, prefilled for the granter. */
const val INVITE_DEFAULT_BONUS: Double = 5.0

/** What the home "Invitations" card shows. */
data class InviteCardView(
    val left: Int?,
    val line: String,
    val forThem: String?,
    val forYou: String?,
    val enabled: Boolean,
    val reason: String?
) {
    companion object {
        /**
         * Builds the card state. A missing display name takes precedence over the invite count and
         * disables the card even when invites remain.
         */
        fun from(chain: Chain, display: String?): InviteCardView {
            val granted = chain.participation().totalGranted
            // This is null when the local org has no reciprocity record. The count is then hidden
            // and the button stays enabled.
            val left = chain.reciprocityFor(chain.localOrgKey)?.invitesLeft
            // Until anything has been granted, the card offers the default bonus instead of a
            // running total.
            val line = if (granted > 0.0) {
                "We've spread about ${chain.fmt(granted)} to people joining."
            } else {
                "Sign someone up and you'll both start with ${chain.fmtWhole(INVITE_DEFAULT_BONUS)}."
            }
            return if (display == null) {
                InviteCardView(left, line, null, null, false, "Set your name first to send invitations.")
            } else {
                // Only an exact zero disables the button, so a null or negative count still allows
                // inviting.
                InviteCardView(
                    left, line,
                    "${chain.fmt(INVITE_DEFAULT_BONUS)} for them",
                    "${chain.fmt(INVITE_DEFAULT_BONUS)} for you",
                    left != 0, if (left == 0) "You've used your invitations for this month." else null
                )
            }
        }
    }
}

@Composable
fun InvitationsCard(view: InviteCardView, onInvite: () -> Unit) {
    val design = LocalDesign.current
    Column(Modifier.fillMaxWidth().plate(design).padding(horizontal = 18.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.weight(1f).padding(bottom = 3.dp)) {
                PlateLabel("Invitations")
            }
            // The count and its caption appear only when the number of invites left is known.
            view.left?.let { left ->
                Text("$left", fontSize = 22.sp, color = design.text, fontWeight = FontWeight.Light, maxLines = 1)
                Spacer(Modifier.width(5.dp))
                Text(
                    "left this month",
                    color = design.textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 3.dp),
                    maxLines = 1
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(view.line, color = design.textMuted, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(14.dp))
        Row {
            Figure("FOR THEM", view.forThem, design.positive, Modifier.weight(1f))
            Figure("FOR YOU", view.forYou, design.positive, Modifier.weight(1f))
        }
        Spacer(Modifier.height(16.dp))
        BigButton("Invite someone", view.enabled, onInvite)
        // The explanation sits under the button only when the view carries one.
        view.reason?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = design.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
