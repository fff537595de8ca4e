/*
 * Renders a list of summary cards in a wrapping row, each with an uppercased title above
 * label/value rows. SummaryCards hands every item to the private Card, which takes colors, shapes,
 * spacing and typography from AppTheme.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

private val CardWidth = 260.dp

/** Data-driven set of [SummaryCard]s laid out in a wrapping row. */
@Composable
fun SummaryCards(
    cards: List<SummaryCard>,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        // Every card is at least CardWidth wide, and weight(1f) shares a line's leftover width
        // among that line's cards. For example, on a 600dp row two cards fit if the small spacing
        // is under 80dp, each widened to about half; a third card wraps.
        cards.forEach { card ->
            Card(card, Modifier.weight(1f).widthIn(min = CardWidth))
        }
    }
}

@Composable
private fun Card(
    card: SummaryCard,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Clipping comes before background so the fill follows the rounded shape, and the border uses
    // the same shape; padding comes last so content sits inside the border.
    Column(
        modifier = modifier
            .clip(AppTheme.shapes.small)
            .background(colors.surface)
            .border(1.dp, colors.outline, AppTheme.shapes.small)
            .padding(AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
    ) {
        AppText(
            text = card.title.uppercase(),
            style = AppTheme.typography.labelSmall,
            color = colors.contentSubtle,
        )
        card.lines.forEach { line ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            ) {
                // The label's weight fills the spare width, so the value stays at its natural size
                // at the row's right edge.
                AppText(
                    text = line.label,
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentMuted,
                    modifier = Modifier.weight(1f),
                )
                // Only BINDING values get the warning color; every other emphasis uses the normal
                // content color.
                AppText(
                    text = line.value,
                    style = AppTheme.typography.code,
                    color = if (line.emphasis == SummaryEmphasis.BINDING) colors.warning else colors.content,
                    maxLines = 1,
                )
            }
        }
    }
}
