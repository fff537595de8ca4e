/*
 * Draws a 34dp-high slot toggle whose fill, border and content colours follow the selected,
 * hovered and enabled states, with the fill colour and the row width animated. One remembered
 * interaction source is shared by the selectable icon square and the hover collector, so only
 * hovering the icon square changes the hover colours. Clicking the icon only reports the inverted
 * value through onSelectedChange, and the look changes only once the caller passes the new
 * selected back. An optional chevron segment widens the row and forwards clicks to onOpenTypes,
 * and a count badge is laid over the top-right corner.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Bouton toggle d'un slot.
 * L'icône du slot est toujours visible. Si [onOpenTypes] est fourni, un
 * chevron-segment s'adosse à droite et l'appelle au clic. Une puce au rebord
 * supérieur droit affiche [narrowedCount] lorsqu'il est > 0.
 *
 * Contrôlé par [selected].
 */
@Composable
fun SlotToggleButton(
    label: String,
    iconBytes: ByteArray,
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onOpenTypes: (() -> Unit)? = null,
    narrowedCount: Int = 0,
) {
    val colors = AppTheme.colors
    val shape = AppTheme.shapes.small
    // Remembered so the same source survives recomposition; selectable below emits the hover
    // interactions collected on the next line.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Selection takes precedence over hover, so a selected, hovered button keeps accentMuted;
    // enabled has no effect on the fill.
    val target = when {
        selected -> colors.accentMuted
        hovered -> colors.surfaceVariant
        else -> colors.surface
    }
    // Only the fill is animated, over fastMillis; the border colour below switches at once.
    val bg by animateColorAsState(target, animationSpec = tween(AppTheme.motion.fastMillis), label = "SlotToggleButtonFill")
    val border = if (selected) colors.accent else if (hovered) colors.contentSubtle else colors.outline
    // Disabled wins over selected, so a disabled, selected button keeps the accent fill and border
    // but shows contentSubtle content.
    val contentColor = when {
        !enabled -> colors.contentSubtle
        selected -> colors.accent
        else -> colors.contentMuted
    }
    // The 34dp icon square plus the 17dp chevron segment gives 51dp; without onOpenTypes the row
    // is just the square, and the width animates when onOpenTypes switches between null and
    // non-null.
    val splitWidth by animateDpAsState(
        targetValue = if (onOpenTypes != null) 51.dp else 34.dp,
        animationSpec = tween(AppTheme.motion.normalMillis),
        label = "SlotToggleButtonWidth",
    )
    Box(modifier) {
        // Clipping before background and border keeps the chevron segment's own background inside
        // the rounded shape.
        Row(
            modifier = Modifier
                .size(splitWidth, 34.dp)
                .clip(shape)
                .background(bg, shape)
                .border(BorderStroke(1.dp, border), shape),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppTooltip(text = label) {
                // Indication is null, so there is no ripple and the animated fill is the only
                // press feedback.
                Box(
                    modifier = Modifier
                        .size(34.dp, 34.dp)
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            interactionSource = interaction,
                            indication = null,
                            role = Role.Checkbox,
                            onClick = { onSelectedChange(!selected) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The placeholder is the label's first character in upper case, for example
                    // "arme" gives "A"; an empty label gives empty text.
                    AppGameImage(
                        bytes = iconBytes,
                        contentDescription = label,
                        size = 20.dp,
                        placeholder = {
                            AppText(
                                text = label.take(1).uppercase(),
                                style = AppTheme.typography.titleSmall,
                                color = contentColor,
                            )
                        },
                    )
                }
            }
            if (onOpenTypes != null) {
                AppTooltip(text = "Choisir le type de $label") {
                    // Unselected, the segment gets surfaceVariant to set it apart; selected, it is
                    // transparent so the accentMuted fill shows through. It uses clickable with
                    // its own default interaction, so hovering it does not change the row's hover
                    // colours.
                    Box(
                        modifier = Modifier
                            .width(17.dp)
                            .fillMaxHeight()
                            .background(if (selected) Color.Transparent else colors.surfaceVariant)
                            .clickable(enabled = enabled, onClick = onOpenTypes),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The padding comes after fillMaxHeight, so the 1dp divider is drawn 6dp
                        // short of top and bottom, 22dp tall in the 34dp row.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .width(1.dp)
                                .fillMaxHeight()
                                .padding(vertical = 6.dp)
                                .background(if (selected) colors.accent.copy(alpha = 0.4f) else colors.outline),
                        )
                        AppIcon(
                            icon = AppIcons.chevronDown,
                            contentDescription = null,
                            size = 10.dp,
                            tint = contentColor,
                        )
                    }
                }
            }
        }
        // Zero or negative counts show no badge.
        if (narrowedCount > 0) {
            // The offset moves the badge 4dp right and 4dp up so it straddles the corner without
            // changing the outer Box's measured size; drawn after the row, it sits on top of it.
            AppText(
                text = narrowedCount.toString(),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-4).dp)
                    .height(14.dp)
                    .clip(AppTheme.shapes.pill)
                    .background(colors.accent, AppTheme.shapes.pill)
                    .padding(horizontal = 4.dp),
                style = AppTheme.typography.labelSmall,
                color = colors.onAccent,
                maxLines = 1,
            )
        }
    }
}
