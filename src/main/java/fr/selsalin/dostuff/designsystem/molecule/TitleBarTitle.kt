/*
 * Renders a single-line title-bar heading as a horizontal row: an optional icon, the title and,
 * when a subtitle is given, a dot separator followed by the subtitle. Colours, spacing and icon
 * size come from the current AppTheme, and isActive switches every element to the inactive content
 * colour.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

import org.jetbrains.compose.resources.DrawableResource

/** Version descriptive du titre centre de la [TitleBar]. */
@Composable
fun TitleBarTitle(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: DrawableResource? = null,
    isActive: Boolean = true
) {
    val colors = AppTheme.colors
    val tokens = AppTheme.titleBar
    // The icon reuses this colour, so it dims together with the title.
    val titleColor = if (isActive) colors.titleBarContent else colors.titleBarContentInactive
    // When inactive, the separator and subtitle take the same colour as the title, so the whole
    // row reads as one dimmed block.
    val subtitleColor = if (isActive) colors.contentMuted else colors.titleBarContentInactive

    // spacedBy puts one token gap between each pair of present children, so icon, title, dot and
    // subtitle give three gaps.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(tokens.contentSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            AppIcon(
                icon = icon,
                contentDescription = null,
                size = tokens.controlIconSize,
                tint = titleColor
            )
        }
        // A long title is cut with an ellipsis on one line instead of wrapping and making the row
        // taller.
        AppText(
            text = title,
            style = AppTheme.typography.titleSmall,
            color = titleColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // The dot is drawn only with a subtitle, so a title shown alone has no trailing separator.
        if (subtitle != null) {
            AppText(
                text = "·",
                style = AppTheme.typography.labelSmall,
                color = subtitleColor
            )
            AppText(
                text = subtitle,
                style = AppTheme.typography.labelSmall,
                color = subtitleColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}
