package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.hoverBackground
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

/**
 * A horizontal row laid out as `[icon] <title>/<description> ↦ <control>`,
 * with the control slot taking up to 52% of the available width.
 *
 * Hover/press background colors are applied to the whole row when it is
 * interactive (enabled and either clickable or given an interaction source).
 *
 * When [enabled] is `false` the row is not clickable and both text roles
 * use [AppColorScheme.contentSubtle]; the control slot is still rendered
 * and the caller controls its own disabled look.
 *
 * @param title row's primary label.
 * @param modifier applied to the outer row container.
 * @param icon optional leading glyph; when null no icon slot is rendered.
 * @param description optional sub-label rendered under the title in
 *   `bodySmall`.
 * @param enabled `false` greys the row and disables clicking.
 * @param onClick when non-null the whole row is clickable.
 * @param interactionSource optional hoisted interaction source used for the
 *   hover/press cue and the click handling; a remembered one is used
 *   otherwise.
 * @param control trailing content such as switches, pickers or inline
 *   buttons, capped at 52% of the row width.
 */
@Composable
public fun SettingRow(
    title: String,
    modifier: Modifier = Modifier,
    icon: DrawableResource? = null,
    description: String? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null,
    control: @Composable () -> Unit = {},
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    val shape = AppTheme.shapes.small

    val resolvedInteraction = interactionSource ?: remember { MutableInteractionSource() }
    // A hoisted interaction source alone makes the row interactive, so an outer control can drive
    // the hover and press cue without onClick, but a disabled row never shows it.
    val isClickable = enabled && (onClick != null || interactionSource != null)
    val titleColor = if (enabled) colors.content else colors.contentSubtle
    val descriptionColor = if (enabled) colors.contentMuted else colors.contentSubtle

    // Clip comes before the hover background so the fill follows the shape, and padding comes last
    // so the hover area and the 48dp minimum include the padded edges.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .hoverBackground(
                interactionSource = resolvedInteraction,
                hoverColor = if (isClickable) colors.controlHover else Color.Transparent,
                pressedColor = if (isClickable) colors.controlPressed else Color.Transparent,
                shape = shape,
                durationMillis = AppTheme.motion.fastMillis,
            )
            .then(
                if (onClick != null) {
                    // Indication is null because hoverBackground already draws the press feedback
                    // from the same interaction source; a ripple would add a second cue.
                    Modifier.clickable(
                        interactionSource = resolvedInteraction,
                        indication = null,
                        enabled = enabled,
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else Modifier,
            )
            .then(if (isClickable) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
            .defaultMinSize(minHeight = 48.dp)
            .padding(horizontal = spacing.medium, vertical = spacing.small),
    ) {
        // Constraints arrive after the modifier chain, so this width already excludes the
        // horizontal padding; a 368dp content width caps the control at about 191dp.
        val availableWidth = maxWidth

        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the title already names the row.
            if (icon != null) {
                AppIcon(
                    icon = icon,
                    contentDescription = null,
                    size = RowIconSize,
                    tint = if (enabled) colors.contentMuted else colors.contentSubtle,
                )
            }
            // Row measures unweighted children first, so the icon and control take their width
            // before the text column gets the remainder and wraps inside it.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.hairline),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    text = title,
                    style = AppTheme.typography.titleSmall,
                    color = titleColor,
                )
                if (description != null) {
                    AppText(
                        text = description,
                        style = AppTheme.typography.bodySmall,
                        color = descriptionColor,
                    )
                }
            }
            Box(
                // The control is capped at 52% of the width measured by
                // the outer [BoxWithConstraints].
                modifier = Modifier.widthIn(max = availableWidth * 0.52f),
            ) {
                control()
            }
        }
    }
}

private val RowIconSize: Dp = 18.dp
