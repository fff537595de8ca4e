/*
 * Draws one horizontally scrolling row made of an uppercase label followed by a chip for each
 * CraftJobEntry, in list order. Each chip shows the entry's icon beside a column holding its name,
 * optional level text and a meta line. Inactive entries are faded to 35% opacity. Spacing,
 * colours, shapes and type styles come from AppTheme, while the private dp values at the end set
 * the band's side padding and the chip sizes.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Organism: horizontally scrollable band with a label followed by one chip
 * per crafting job; inactive jobs are dimmed.
 */
@Composable
fun CraftJobBand(
    label: String,
    entries: List<CraftJobEntry>,
    modifier: Modifier = Modifier,
) {
    // Because padding follows horizontalScroll, the 18 dp side padding is part of the scrolled
    // content, so it scrolls away instead of staying fixed at the edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = BandPadding, vertical = AppTheme.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            label.uppercase(),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            maxLines = 1,
            modifier = Modifier.padding(end = AppTheme.spacing.extraSmall),
        )
        // An empty list leaves only the label in the band.
        entries.forEach { JobChip(it) }
    }
}

@Composable
private fun JobChip(entry: CraftJobEntry) {
    val c = AppTheme.colors
    val shape = AppTheme.shapes.small
    // Alpha comes first in the chain, so the background, border, icon and text all fade together.
    // Clip keeps the content inside the small shape.
    Row(
        modifier = Modifier
            .alpha(if (entry.isActive) 1f else 0.35f)
            .clip(shape)
            .background(c.surfaceVariant, shape)
            .border(ChipBorderWidth, c.outline, shape)
            .padding(start = ChipInnerPadding, top = ChipInnerPadding,
                end = ChipEndPadding, bottom = ChipInnerPadding),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppGameImage(entry.icon, null, JobIconSize)
        Column(verticalArrangement = Arrangement.Top) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(entry.name, style = AppTheme.typography.titleSmall, maxLines = 1)
                // When levelText is null, the name sits alone on the first line.
                entry.levelText?.let {
                    AppText(it, style = AppTheme.typography.code, color = c.accent, maxLines = 1)
                }
            }
            AppText(
                entry.meta,
                style = AppTheme.typography.labelSmall,
                color = c.contentSubtle,
                maxLines = 1,
            )
        }
    }
}

private val BandPadding = 18.dp
private val ChipBorderWidth = 1.dp
private val ChipInnerPadding = 5.dp
private val ChipEndPadding = 12.dp
private val JobIconSize = 26.dp
