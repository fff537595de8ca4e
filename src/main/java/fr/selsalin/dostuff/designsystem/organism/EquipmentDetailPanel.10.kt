package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Set bonus table: set rows on the left, then one column per piece count.
@Composable
private fun SetBonusMatrix(ladder: SetLadder) {
    val colors = AppTheme.colors
    val labelWidth = 58.dp
    val rowHeight = 22.dp
    // One scroll state drives both the veil and the scroll, so the veil tracks the real scroll
    // offset.
    val horizontalScroll = rememberScrollState()

    Column {
        // The veil comes before horizontalScroll, so it draws over the fixed viewport rather than
        // the moving content. The label column sits inside the scroll too, so it scrolls with the
        // values.
        Row(
            modifier = Modifier
                .scrollVeil(horizontalScroll, Orientation.Horizontal)
                .horizontalScroll(horizontalScroll),
        ) {
            Column {
                // This spacer must match the 20.dp header cells of the value columns, or the
                // labels shift off their value rows.
                Box(modifier = Modifier.height(20.dp))
                ladder.rows.forEach { row ->
                    Row(
                        modifier = Modifier
                            .height(rowHeight)
                            .padding(end = AppTheme.spacing.medium),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                    ) {
                        AppGameImage(
                            bytes = row.iconBytes,
                            contentDescription = null,
                            size = 15.dp,
                        )
                        AppText(
                            text = row.label,
                            style = AppTheme.typography.bodySmall,
                            color = colors.content,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The table is built column by column. Rows line up only because every cell uses
            // rowHeight. With 4 piece counts the value area is 4 × 58.dp = 232.dp wide.
            ladder.pieceCounts.forEach { pieceCount ->
                Column(horizontalAlignment = Alignment.End) {
                    Box(
                        modifier = Modifier.width(labelWidth).height(20.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        AppText(
                            text = "$pieceCount pc",
                            style = AppTheme.typography.code,
                            color = colors.contentSubtle,
                            maxLines = 1,
                        )
                    }
                    ladder.rows.forEach { row ->
                        Box(
                            modifier = Modifier.width(labelWidth).height(rowHeight),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            // A piece count with no value for this set shows a dim "·" instead of
                            // a number.
                            val value = row.valuesByPieceCount[pieceCount]
                            AppText(
                                text = value ?: "·",
                                style = AppTheme.typography.code,
                                color = if (value != null) colors.success else colors.outline,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
