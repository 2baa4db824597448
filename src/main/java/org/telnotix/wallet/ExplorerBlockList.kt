/*
 * Draws the blocks held in `state.blocks` as a list of tappable rows, in list order. Each row
 * shows the block height, a payment-count phrase and the proposer. Tapping a row passes that
 * block's height to `onBlock`.
 */
package org.telnotix.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ExplorerBlockList(
    private val state: ExplorerState,
    private val onBlock: (Long) -> Unit
) {
    @Composable
    fun Content() {
        state.blocks.forEachIndexed { index, block ->
            if (index > 0) {
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onBlock(block.height) }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatCount(block.height),
                    modifier = Modifier.width(96.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = when (block.payments) {
                        0 -> "No payments"
                        1 -> "1 payment"
                        else -> "${block.payments} payments"
                    },
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp
                )
                Text(
                    text = "leader: partner ${block.proposer}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )
            }
        }
    }
}
