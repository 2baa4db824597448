package org.telnotix.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

/** SHA-256 digest of the app's signing certificate. */
const val PLATA_SIGNER =
    "239ce6f2c68bc33882f880225aad1edcf8ae8bc337c9d1b2870c32a1bc1b762c"

/** The X account the follow tile opens. */
const val X_LINK = "https://x.com/example_wallet"

/** Package of the X app. */
const val X_APP = "com.twitter.android"

const val SHARE_CHOSEN = "org.telnotix.wallet.SHARE_CHOSEN"

fun appFileName(versionName: String): String = "Plata-$versionName.apk"

/** The message sent with the file. */
fun shareText(versionName: String, appSha: String): String = listOf(
    "Plata $versionName: payments run by phones, safe from quantum computers.",
    "Check code (SHA-256): $appSha",
    "Signed by: $PLATA_SIGNER",
    "Plata on X: $X_LINK",
).joinToString("\n")

/** Reads the stream in chunks and returns its SHA-256 as lowercase hex. */
fun sha256Hex(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // A fixed 64 KiB buffer keeps memory flat whatever the file size.
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer)
        // read returns -1 only at end of stream. A zero-byte read just loops again. The stream is
        // not closed here, so the caller keeps that duty.
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    // "%02x" gives each byte two digits, so the 32-byte digest always becomes 64 hex characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** Progress steps for sharing the app file; the last one depends on how the chooser ended. */
fun shareSteps(file: String, sizeBytes: Long, sha: String, chosen: String?, open: Boolean): List<ProgressStep> = listOf(
    ProgressStep("File ready", "$file, ${formatSize(sizeBytes)}", StepState.Done),
    ProgressStep("Check code", "${sha.take(8)}...${sha.takeLast(8)}", StepState.Done),
    when {
        // open is checked first, so the step stays "Now" while the chooser is showing, even if
        // chosen is already set. A null chosen after the chooser closes means it was dismissed.
        open -> ProgressStep("Pick WhatsApp or another app", null, StepState.Now)
        chosen != null -> ProgressStep("Handed to $chosen", "It sends the file from there.", StepState.Done)
        else -> ProgressStep("Share closed", "Nothing was sent.", StepState.Failed)
    },
)

/** A single step telling where the follow link was opened. */
fun followSteps(opened: FollowOpened): List<ProgressStep> = listOf(
    when (opened) {
        FollowOpened.XApp -> ProgressStep("Opened in X", "Tap Follow there.", StepState.Done)
        FollowOpened.Other -> ProgressStep("Opened the Plata page on X", "Tap Follow there.", StepState.Done)
        FollowOpened.Nothing -> ProgressStep("Nothing could open the link", "Copy it and open it in X.", StepState.Failed)
    },
)

/**
 * Decimal units. 1_500_000 bytes shows "1.5 MB", while 999_999 shows "999 KB" because the integer
 * division drops the remainder.
 */
private fun formatSize(bytes: Long): String =
    if (bytes >= 1_000_000) String.format(Locale.US, "%.1f MB", bytes / 1e6)
    else "%d KB".format(bytes / 1000)

/**
 * The two tiles: follow the X account, and share the app. Below them sit the progress
 * steps of whichever action ran last.
 */
@Composable
fun ShareTiles(
    s: ShareState,
    onFollow: () -> Unit,
    onShare: () -> Unit,
    onCopyLink: () -> Unit,
) {
    val d = LocalDesign.current
    Column(Modifier.fillMaxWidth()) {
        Row {
            listOf(
                Triple(Mark.X, "FOLLOW ON X", onFollow),
                Triple(Mark.Share, "SHARE APP", onShare),
            ).forEach { (mark, label, action) ->
                Row(
                    Modifier
                        .weight(1f)
                        .height(52.dp)
                        .clickable(role = Role.Button, onClick = action),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MarkDrawing(mark, d.tint)
                    Spacer(Modifier.width(13.dp))
                    Text(
                        label,
                        color = d.text.copy(alpha = 0.9f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 2.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        RowLine()
        // Only the action in state.last renders steps. Follow comes first so the copy button sits
        // right under its steps.
        StepsFor(s, ShareAction.Follow)
        if (s.last == ShareAction.Follow && s.offerCopy) {
            TextButton(onCopyLink) { CapsLabel("COPY THE X ADDRESS") }
        }
        StepsFor(s, ShareAction.App)
    }
}

@Composable
private fun MarkDrawing(mark: Mark, tint: Color) {
    Canvas(Modifier.size(16.dp)) {
        // The canvas is square, so the width also serves as the height.
        val s = size.width
        val stroke = 1.5.dp.toPx()
        // Joins the points, given as fractions of the side, with straight strokes.
        fun path(vararg points: Pair<Float, Float>) {
            // n points draw n-1 segments, so a single point draws nothing.
            points.toList().zipWithNext().forEach { (from, to) ->
                drawLine(
                    tint, Offset(from.first * s, from.second * s), Offset(to.first * s, to.second * s), stroke,
                )
            }
        }
        when (mark) {
            Mark.X -> {
                // The wide stroke as an outline, then the narrow stroke in two parts around it.
                path(0f to 0f, 0.3f to 0f, 1f to 1f, 0.7f to 1f, 0f to 0f)
                // The gap between (0.583, 0.404) and (0.417, 0.596) lets the wide stroke show
                // through where the two strokes cross.
                path(0.93f to 0f, 0.583f to 0.404f)
                path(0.417f to 0.596f, 0.07f to 1f)
            }
            Mark.Share -> {
                // An arrow pointing up out of a tray that is open at the top.
                path(0.5f to 0.62f, 0.5f to 0f)
                path(0.25f to 0.25f, 0.5f to 0f, 0.75f to 0.25f)
                path(0f to 0.7f, 0f to 1f, 1f to 1f, 1f to 0.7f)
            }
        }
    }
}

@Composable
private fun StepsFor(state: ShareState, action: ShareAction) {
    // With no steps, not even the spacer is added.
    if (state.last == action && state.steps.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        ProgressSteps(state.steps)
    }
}
