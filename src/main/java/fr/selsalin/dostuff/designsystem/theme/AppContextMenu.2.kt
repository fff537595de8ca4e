package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.hoverBackground

/**
 * A single full-width, single-line text row of a context menu. Hover and
 * press tint the row background; clicking it runs [onClick].
 */
@Composable
private fun Entry(
    label: String,
    onClick: () -> Unit,
) {
    // One interaction source feeds both hoverBackground and clickable, so the tint follows this
    // row's own hover and press state. Indication is null so no second ripple draws over that
    // tint.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppTheme.shapes.extraSmall)
            .hoverBackground(
                interactionSource,
                AppTheme.colors.controlHover,
                AppTheme.colors.controlPressed,
                AppTheme.shapes.extraSmall,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small),
    ) {
        // With maxLines = 1, every row stays one line high; a longer label is cut rather than
        // wrapped.
        AppText(
            label,
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.content,
            maxLines = 1,
        )
    }
}
