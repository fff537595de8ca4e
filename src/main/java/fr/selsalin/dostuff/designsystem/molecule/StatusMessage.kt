/*
 * Renders a full-width inline status banner whose look is driven entirely by the chosen tone. The
 * tone picks a strong accent color and a muted fill from the theme, and toneIcon picks the
 * matching icon. The accent also tints the border at 45% alpha. Inside, a row holds the icon, a
 * weighted text column with an optional title above the body, and a caller-supplied trailing
 * action. Both `when` expressions are exhaustive over StatusTone, so adding a tone will not
 * compile until each gets a branch.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

// Inline status feedback — a tinted banner with an icon, an
// optional title + body, and an optional trailing [action].
@Composable
fun StatusMessage(
    text: String,
    modifier: Modifier = Modifier,
    tone: StatusTone = StatusTone.Info,
    title: String? = null,
    action: @Composable RowScope.() -> Unit = {},
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // Destructures a Pair whose first value is the accent (icon tint and border) and whose second
    // is the muted container fill.
    val (accent, containerColor) = when (tone) {
        StatusTone.Info -> colors.accent to colors.accentMuted
        StatusTone.Success -> colors.success to colors.successMuted
        StatusTone.Warning -> colors.warning to colors.warningMuted
        StatusTone.Error -> colors.danger to colors.dangerMuted
    }

    AppSurface(
        modifier = modifier.fillMaxWidth(),
        color = containerColor,
        contentColor = colors.content,
        shape = AppTheme.shapes.small,
        borderColor = accent.copy(alpha = 0.45f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = spacing.medium, vertical = spacing.small),
            horizontalArrangement = Arrangement.spacedBy(spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(
                icon = toneIcon(tone),
                contentDescription = null,
                size = 16.dp,
                tint = accent,
            )
            // weight(1f) gives the text column all width left after the icon and action, pushing
            // the action to the trailing edge.
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.hairline),
            ) {
                // Only a null title is skipped; an empty string still adds a line and its spacing.
                if (title != null) {
                    AppText(title, style = AppTheme.typography.titleSmall, color = colors.content)
                }
                AppText(
                    text = text,
                    style = AppTheme.typography.bodySmall,
                    color = colors.contentMuted,
                )
            }
            // The default empty lambda draws nothing. RowScope lets the action use weight or
            // align.
            action()
        }
    }
}

private fun toneIcon(tone: StatusTone): DrawableResource = when (tone) {
    StatusTone.Info -> AppIcons.info
    StatusTone.Success -> AppIcons.check
    StatusTone.Warning -> AppIcons.warning
    StatusTone.Error -> AppIcons.error
}
