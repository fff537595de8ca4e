/*
 * Draws a square toggle cell whose look depends on whether it is selected and on whether it sits
 * inside a framed group, read from a composition local. Shape and idle fill are chosen first, then
 * layered in modifier order: clip, background, an optional border, a hover or press background,
 * and click handling. Hover and click share one interaction source. The content is either a tinted
 * drawable or the raw image bytes, and an optional text marker is drawn over the bottom-end
 * corner.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.foundation.frameInnerShape
import fr.selsalin.dostuff.designsystem.foundation.frameShape
import fr.selsalin.dostuff.designsystem.foundation.hoverBackground
import fr.selsalin.dostuff.designsystem.foundation.LocalInsideFramedBox
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

/**
 * Default side length; with the 18dp icon centred, each side keeps a (30 - 18) / 2 = 6dp margin.
 */
private val IconToggleButtonSize = 30.dp
private val BorderWidth = 1.dp
/**
 * A selected cell outside a group draws a 2dp accent border in place of the 1dp outline-coloured
 * one.
 */
private val SelectedBorderWidth = 2.dp
private val IconSize = 18.dp
/**
 * Gap between the marker text and the cell's bottom and end edges.
 */
private val MarkerInset = 1.dp

/**
 * A square toggle swatch showing [icon] (or [glyph] when no icon is given),
 * with an optional [marker] pinned to its bottom-right corner, the full
 * [name] in a tooltip, a frame-shaped outline and a hover/press background.
 */
@Composable
fun IconToggleButton(
    icon: ByteArray?,
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    marker: String? = null,
    desaturated: Boolean = false,
    /** Fallback drawable used when [icon] is null, tinted accent when [selected]. */
    glyph: DrawableResource? = null,
    size: Dp = IconToggleButtonSize,
) {
    val colors = AppTheme.colors
    // This source is remembered so it survives recomposition, and it feeds both hoverBackground
    // and clickable, so hover and press shading follow the same pointer as the click.
    val interaction = remember { MutableInteractionSource() }
    // Inside a FramedBox group the cells share the group frame: inner shape,
    // transparent idle fill and no own border.
    val inGroup = LocalInsideFramedBox.current
    val shape = if (inGroup) frameInnerShape else frameShape
    val idleFill = if (inGroup) Color.Transparent else colors.surfaceVariant
    // The tooltip wraps the whole cell and gives its only text name, since both image paths pass a
    // null contentDescription.
    AppTooltip(text = name) {
        Box(
            modifier = modifier
                .size(size)
                .clip(shape)
                .background(if (selected) colors.accentMuted else idleFill, shape)
                .let {
                    // Wrapping the chain in let keeps it fluent while the border is added only
                    // outside groups.
                    if (!inGroup) {
                        it.border(
                            if (selected) SelectedBorderWidth else BorderWidth,
                            if (selected) colors.accent else colors.outline,
                            shape,
                        )
                    } else {
                        it
                    }
                }
                .hoverBackground(interaction, colors.controlHover, colors.controlPressed, shape)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is used only when icon is null; if both are null, the else branch still
            // runs with null bytes.
            if (glyph != null && icon == null) {
                // The fallback glyph is tinted rather than desaturated.
                AppIcon(
                    icon = glyph,
                    contentDescription = null,
                    size = IconSize,
                    tint = if (selected) colors.accent else colors.contentMuted,
                )
            } else {
                // The desaturated flag takes effect only on this path.
                AppGameImage(
                    bytes = icon,
                    contentDescription = null,
                    size = IconSize,
                    desaturated = desaturated,
                )
            }
            // Drawn after the image, so the marker sits on top of it in the Box.
            if (marker != null) {
                AppText(
                    marker,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(MarkerInset),
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentSubtle,
                )
            }
        }
    }
}
