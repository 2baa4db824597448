package org.telnotix.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.text.chunked

// Draws the gift code as rows of 15 coloured tiles; the tile at `index` is highlighted.
@Composable
private fun GiftMarks(code: String, index: Int) {
    val d = LocalDesign.current
    val shape = d.shape(3.dp)
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        // An empty code draws no rows, and an index outside the code highlights nothing.
        code.chunked(15).forEachIndexed { rowIndex, row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The absolute position is rowIndex * 15 + i, so the fourth tile (i = 3) of the
                // third row (rowIndex = 2) is tile 33.
                row.forEachIndexed { i, c ->
                    val absolute = rowIndex * 15 + i
                    val decor =
                        when {
                            // Order matters here: a 'd' at index gets the positive fill, an 'm' at
                            // index keeps its own fill with no highlight, and any other character
                            // at index gets only an outline.
                            c == 'd' && absolute == index -> Modifier.background(d.positive, shape)
                            c == 'd' -> Modifier.background(d.text.copy(alpha = 0.82f), shape)
                            c == 'm' -> Modifier.background(d.negative.copy(alpha = 0.60f), shape)
                            absolute == index -> Modifier.edge(width = 1.dp, color = d.positive, shape = shape)
                            else -> Modifier.background(d.text.copy(alpha = 0.09f), shape)
                        }
                    // Each tile takes an equal share of the row's width and keeps a 1:1 aspect
                    // ratio, so tiles are square.
                    Box(Modifier.weight(1f).aspectRatio(1f).then(decor))
                }
                // Pad a short last row so its tiles keep the same width as the full rows.
                repeat(15 - row.length) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
