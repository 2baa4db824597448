package org.telnotix.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Connection panel: header, earning and payment rows, the day line and the latest log entries.
@Composable
fun ConnectionCard(
    log: ConnectionLog,
    copied: String?,
    onCopy: () -> Unit,
    onClose: () -> Unit,
    home: HomeState? = null,
) {
    val d = LocalDesign.current
    // Read once per composition, so the earning row and the entry list share one instant; it
    // advances only when the card recomposes.
    val now = System.currentTimeMillis()
    val panel = plateShape()
    // Status shade: good, bad, or unknown.
    val connectionShade = remember(d) {
        { ok: Boolean? ->
            when (ok) {
                true -> d.positive
                false -> d.negative
                null -> d.textMuted
            }
        }
    }
    Column(
        glass(Modifier.fillMaxWidth(), d, panel)
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "CONNECTION",
                color = d.textMuted,
                fontSize = 11.sp,
                letterSpacing = 2.sp,
                modifier = Modifier.weight(1f),
            )
            Text("Close", color = d.textMuted, fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onClose).padding(4.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Without a home state, earningRow is never called, the null drops out of listOfNotNull,
        // and only PAYMENTS shows.
        val earning = home?.let { earningRow(it, now) }
        listOfNotNull(
            earning?.let { "EARNING" to it },
            "PAYMENTS" to connectionNow(log, home?.internet ?: true, false),
        ).forEach { (label, line) ->
            val (text, ok) = line
            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                // The fixed 76dp label width lines up the status dots across rows.
                Text(label, color = d.textMuted, fontSize = 10.sp, letterSpacing = 1.5.sp,
                    modifier = Modifier.width(76.dp).padding(top = 3.dp))
                Box(Modifier.padding(top = 6.dp).size(7.dp).background(connectionShade(ok)))
                Spacer(Modifier.width(8.dp))
                Text(text, color = d.text, fontSize = 15.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(connectionDay(log), color = d.textMuted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // Keeps at most the last 12 entries and flips them, e.g. 30 entries show indices 29 down
        // to 18.
        val recent = log.entries.takeLast(12).reversed() // most recent first
        if (recent.isEmpty()) {
            Text("Nothing written yet.", color = d.textMuted, fontSize = 13.sp)
        }
        recent.forEach { e ->
            Row(Modifier.padding(vertical = 2.dp)) {
                Text(entryTime(e), color = d.textMuted, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace)
                Spacer(Modifier.width(8.dp))
                val subject = entrySubject(e)
                val line = buildAnnotatedString {
                    // An empty subject adds no prefix or spacing, so the line starts with the
                    // entry text.
                    if (subject.isNotEmpty()) {
                        pushStyle(SpanStyle(color = d.textMuted))
                        append(subject.uppercase() + "  ")
                        pop()
                    }
                    append(e.text)
                }
                // The whole line takes the entry's status shade, but the subject span pushed above
                // stays muted.
                Text(line, color = connectionShade(entryGood(e)), fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        GlassButton("Copy log", height = 44.dp, onClick = onCopy)
        // The spacer and message appear only while copied is non-null.
        copied?.let { Spacer(Modifier.height(6.dp)); Text(it, color = d.textMuted, fontSize = 13.sp) }
    }
}
