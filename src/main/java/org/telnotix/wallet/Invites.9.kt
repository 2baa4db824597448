package org.telnotix.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun InviteScreen(
    s: InviteScreenState,
    qr: ImageBitmap?,
    onSend: () -> Unit,
    onCopy: () -> Unit,
    onRegister: () -> Unit,
    onBack: () -> Unit,
    nowMs: Long? = null,
) {
    Page(false) {
        val d = LocalDesign.current
        // Pending holds while nothing has failed and either no code exists yet or registration is
        // running.
        val pending = s.failed == null && (s.code == null || s.register == RegisterStage.Running)
        // The state restarts whenever pending or nowMs changes, so a given nowMs is the starting
        // value, not only the system clock.
        val now by produceState(nowMs ?: System.currentTimeMillis(), pending, nowMs) { nowTicker(pending, nowMs) }
        TopBar("Invitation", onBack)
        Spacer(Modifier.height(8.dp))
        Column(
            Modifier.fillMaxWidth().plate(d, true).padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PlateLabel("Invitation code")
            Spacer(Modifier.height(8.dp))
            // A failure shows "No code" rather than the progress text; the larger monospace style
            // applies only once a code exists.
            Text(
                s.code?.shown ?: if (s.failed != null) "No code" else "Making your code",
                color = if (s.code != null) d.text else d.textMuted,
                fontSize = if (s.code != null) 26.sp else 20.sp,
                fontFamily = if (s.code != null) FontFamily.Monospace else FontFamily.Default,
                letterSpacing = if (s.code != null) 1.5.sp else 0.sp,
                lineHeight = 32.sp,
            )
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A 132dp box minus 8dp padding on each side leaves exactly 116dp for the QR
                // image.
                Box(
                    modifier = Modifier
                        .size(QRPx)
                        .clip(qrShape())
                        .background(if (qr != null) Color.White else d.text.copy(alpha = 0.06f))
                        .padding(8.dp),
                ) {
                    if (qr != null) {
                        // No filtering keeps the QR modules' edges sharp when the bitmap is
                        // scaled.
                        Image(qr, "Invitation QR code", Modifier.size(116.dp), filterQuality = FilterQuality.None)
                    }
                }
                Spacer(Modifier.width(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    listOf("For one person.", "Valid 7 days.", "Not used: it comes back to you.").forEach {
                        Text(it, color = d.textMuted, fontSize = 14.sp, lineHeight = 19.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        StepTrail(inviteSteps(s, now))
        // Re-registration is offered only when a code exists and its registration was not
        // confirmed.
        if (s.code != null && s.register == RegisterStage.NotConfirmed) {
            Spacer(Modifier.height(6.dp))
            SecondaryButton("Send again", 48.dp, onRegister)
        }
        Spacer(Modifier.height(14.dp))
        BigButton("Send the invitation", enabled = s.code != null, onClick = onSend)
        s.sendNote?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = d.textMuted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))
        SecondaryButton(
            "Copy the code",
            minHeight = 56.dp,
            onClick = { if (s.code != null) onCopy() },
        )
        s.copyNote?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = d.textMuted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "They open the link, install Plata and tap Join. No form, no wait.",
            color = d.textMuted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

private val QRPx = 132.dp
