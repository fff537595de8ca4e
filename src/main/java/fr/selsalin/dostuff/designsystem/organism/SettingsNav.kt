/*
 * Draws a fixed-width column of settings section titles in which each row reports its index
 * through onSelect when tapped. The function holds no selection state: the caller passes
 * selectedIndex and must update it from the callback for the highlight to move. Colours, shapes,
 * spacing and text style all come from AppTheme.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * The column keeps this width whatever the titles' length, so long titles have to fit it on one
 * line.
 */
private val SettingsNavWidth = 190.dp

/**
 * A vertical section navigation for a settings screen. The selected section is filled with the
 * muted accent and titled in the accent colour; the others sit on the surface colour with dim titles.
 */
@Composable
fun SettingsNav(
    titles: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier
            .width(SettingsNavWidth)
            .fillMaxHeight()
            .padding(AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        // An index outside the list, such as -1, leaves every row unselected. Duplicate titles
        // still report distinct indices.
        titles.forEachIndexed { index, title ->
            val selected = index == selectedIndex
            // Clip runs before background so the fill follows the small shape's corners. Clickable
            // runs before padding so the padded area is part of the touch target.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppTheme.shapes.small)
                    .background(if (selected) colors.accentMuted else colors.surface)
                    .clickable { onSelect(index) }
                    .padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.small),
            ) {
                AppText(
                    title,
                    style = AppTheme.typography.bodyMedium,
                    color = if (selected) colors.accent else colors.contentMuted,
                    maxLines = 1,
                )
            }
        }
    }
}
