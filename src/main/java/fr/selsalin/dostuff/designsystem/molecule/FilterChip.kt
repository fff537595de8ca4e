/*
 * Draws a removable filter pill as one row: an optional leading image, a one-line label, an
 * optional boxed value and a close button at the end. One tone colour, picked from the warning
 * flag, tints the border, label, value box, drawable icon and close button, while a muted wash
 * fills the background. The compact flag only shrinks the row height, glyph size and close button
 * size. Removal is left entirely to the caller's onRemove.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

/**
 * Chip de filtre actif, teinté via [AppTheme.colors.accent]. Icône et valeur
 * (en monospace) optionnelles, bouton de suppression. `isWarning` bascule sur
 * les tokens danger. [compact] = version réduite.
 */
@Composable
internal fun FilterChip(
    label: String,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    value: String? = null,
    icon: DrawableResource? = null,
    iconBytes: ByteArray? = null,
    isWarning: Boolean = false,
    compact: Boolean = false,
) {
    val colors = AppTheme.colors
    val shape = AppTheme.shapes.pill
    // Warning swaps tone and wash together, so the pill never mixes danger and accent colours.
    val tone = if (isWarning) colors.danger else colors.accent
    val wash = if (isWarning) colors.dangerMuted else colors.accentMuted
    // Compact gives a 20.dp row with 11.dp glyphs; otherwise the row is 26.dp with 12.dp glyphs.
    val height = if (compact) 20.dp else 26.dp
    val glyph = if (compact) 11.dp else 12.dp

    Row(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(wash, shape)
            .border(1.dp, tone.copy(alpha = 0.35f), shape)
            .padding(start = AppTheme.spacing.small, end = AppTheme.spacing.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Raw image bytes win: when both iconBytes and icon are set, only the bytes are shown and
        // the drawable is ignored.
        if (iconBytes != null) {
            AppGameImage(iconBytes, contentDescription = null, size = glyph)
        } else if (icon != null) {
            AppIcon(icon = icon, contentDescription = null, size = glyph, tint = tone)
        }
        // With one line and an ellipsis, a long label is cut short instead of wrapping past the
        // fixed row height.
        AppText(
            text = label,
            style = AppTheme.typography.labelSmall,
            color = tone,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (value != null) {
            AppText(
                text = value,
                modifier = Modifier
                    .clip(AppTheme.shapes.extraSmall)
                    .background(tone.copy(alpha = 0.18f), AppTheme.shapes.extraSmall)
                    .padding(
                        horizontal = AppTheme.spacing.extraSmall,
                    ),
                style = AppTheme.typography.code,
                color = tone,
                maxLines = 1,
            )
        }
        AppIconButton(
            icon = AppIcons.close,
            contentDescription = "Retirer le filtre $label",
            onClick = onRemove,
            size = if (compact) 15.dp else 18.dp,
            tint = tone,
        )
    }
}
