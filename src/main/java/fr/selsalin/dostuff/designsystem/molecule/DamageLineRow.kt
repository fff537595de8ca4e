/*
 * Draws one fixed-height horizontal row for a damage line, with the private Figure helper
 * rendering each numeric column. The isUnsupported flag drives several branches at once: it mutes
 * the wording, swaps the roll figure and its arrow for a warning glyph, and tints the normal
 * figure. The note, critical and onExpand parameters each add their elements only when they are
 * non-null, so a minimal call shows just the icon, the wording and the normal figure. The only
 * values read from outside are the theme's colours, spacing and typography.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// One offensive damage line: icon, wording, optional help tooltip, then the roll → normal
// (→ critical) figures and an optional expand chevron.
private val RowHeight = 24.dp
/**
 * IconSize is for the game image; GlyphSize is shared by the help, warning and chevron glyphs.
 */
private val IconSize = 16.dp
private val GlyphSize = 13.dp

@Composable
fun DamageLineRow(
    wording: String,
    roll: String,
    normal: String,
    modifier: Modifier = Modifier,
    iconBytes: ByteArray? = null,
    critical: String? = null,
    note: String? = null,
    isUnsupported: Boolean = false,
    valueWidth: Dp = Dp.Unspecified,
    onExpand: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing

    // The normal figure uses the neutral content colour, switching to the warning tone only for
    // an unsupported line.
    val figureColor = if (isUnsupported) colors.warning else colors.content

    // The height is fixed at RowHeight whatever the content, and spacedBy puts the small spacing
    // between every child, the arrows included.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowHeight),
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppGameImage(
            bytes = iconBytes,
            contentDescription = null,
            size = IconSize,
        )

        // The weight makes the wording take all width left over by the other children, which keeps
        // the figures pushed to the right edge; long wording is cut to one line with an ellipsis.
        AppText(
            text = wording,
            modifier = Modifier.weight(1f),
            style = AppTheme.typography.bodySmall,
            color = if (isUnsupported) colors.contentMuted else colors.content,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        if (note != null) {
            // The help glyph's content description repeats the note, so accessibility services can
            // read it without opening the tooltip.
            AppTooltip(
                text = note,
                content = {
                    AppIcon(
                        icon = AppIcons.help,
                        contentDescription = note,
                        size = GlyphSize,
                        tint = colors.contentSubtle,
                    )
                },
            )
        }

        if (isUnsupported) {
            // An unsupported line shows a warning glyph in place of the roll column.
            AppIcon(
                icon = AppIcons.warning,
                contentDescription = null,
                size = GlyphSize,
                tint = colors.warning,
            )
        } else {
            // The roll gets the same valueWidth as the other figures, so in rows sharing one width
            // its column lines up across rows.
            Figure(text = roll, width = valueWidth, color = colors.contentSubtle)
            AppText(
                text = "→",
                style = AppTheme.typography.bodySmall,
                color = colors.contentSubtle,
            )
        }

        // The normal figure is drawn on every line, supported or not.
        Figure(text = normal, width = valueWidth, color = figureColor)

        // The critical figure is shown only when one is provided.
        if (critical != null) {
            AppText(
                text = "→",
                style = AppTheme.typography.bodySmall,
                color = colors.contentSubtle,
            )
            // The critical figure is always in the warning colour, whatever isUnsupported says.
            Figure(text = critical, width = valueWidth, color = colors.warning)
        }

        if (onExpand != null) {
            // Only the chevron glyph is clickable, not the whole row, and its content description
            // reuses the wording.
            AppIcon(
                AppIcons.chevronRight,
                contentDescription = wording,
                modifier = Modifier.clickable(onClick = onExpand),
                size = GlyphSize,
                tint = colors.contentMuted,
            )
        }
    }
}

/**
 * One right-aligned comparable figure. A fixed [width] (Dp.Unspecified = natural width) lets a
 * caller align the figures of several rows into columns.
 */
@Composable
private fun Figure(text: String, width: Dp, color: Color) {
    // With a fixed width, TextAlign.End puts the last character at the right edge, so at 40.dp the
    // figures "12" and "120" end at the same x position.
    AppText(
        text = text,
        modifier = if (width.isSpecified) Modifier.width(width) else Modifier,
        style = AppTheme.typography.code,
        color = color,
        textAlign = TextAlign.End,
        maxLines = 1,
    )
}
