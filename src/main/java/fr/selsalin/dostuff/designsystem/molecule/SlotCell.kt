/*
 * Renders one square inventory slot in Compose. SlotCell picks a border colour by a fixed priority
 * over its note and flag parameters. It wraps the cell in a context menu area that is enabled only
 * when actions exist, and it overlays up to three status badges in the top-right corner.
 * SlotSquare draws the clickable square with either the item icon or the faded slot icon, while
 * Badge and TextBadge draw the circular badges with tooltips. The private Dp constants size the
 * icons and badges relative to the slot.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

/** Edge length of one inventory slot. */
val slotSize: Dp = 66.dp

/** Horizontal gap between adjacent slots. */
val slotGap: Dp = 8.dp

/**
 * Subtracted from the slot size when an item is present, so a default 66.dp slot shows a 52.dp
 * item image.
 */
private val IconInset: Dp = 14.dp
/**
 * Larger inset for the empty-slot placeholder, so a default slot shows a 40.dp faded icon, smaller
 * than any item image.
 */
private val EmptyIconInset: Dp = 26.dp
/**
 * Badges are 18.dp circles holding an 11.dp icon. With all three shown, the row is 3*18 + 2*2 =
 * 58.dp wide, within the 62.dp left by the 2.dp inset on each side of a default slot.
 */
private val BadgeSize: Dp = 18.dp
private val BadgeIconSize: Dp = 11.dp
private val BadgeInset: Dp = 2.dp
private val BadgeGap: Dp = 2.dp

/**
 * One inventory slot. The border colour communicates state — selected (accent),
 * pinned (accent), targeted (warning), held item (muted accent), empty
 * (plain outline). Status badges in the top-right corner are ordered left-to-right:
 * success =Transcendence-applied (T), warning =Forge-applied, danger =invalid
 * item.
 *
 * The grid is pure rendering: [itemIcon] is null for an empty slot. All clicks
 * route through [onClick]. An optional [menu] (right-click) shows a
 * [ContextMenuArea] popup with the given list of [SlotAction]s.
 */
@Composable
fun SlotCell(
    slotIcon: ByteArray,
    itemIcon: ByteArray?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = slotSize,
    isSelected: Boolean = false,
    isTargeted: Boolean = false,
    isPinned: Boolean = false,
    forgeNote: String? = null,
    transcendenceNote: String? = null,
    invalidNote: String? = null,
    contentDescription: String? = null,
    menu: List<SlotAction> = emptyList(),
) {
    val colors = AppTheme.colors
    // The first matching branch wins, so notes outrank flags. An invalid item that is also
    // selected gets the danger border, and a slot with both forge and transcendence notes gets
    // success. Only when no note or flag applies does a held item get accentMuted instead of
    // outline.
    val borderColor = when {
        invalidNote != null -> colors.danger
        transcendenceNote != null -> colors.success
        forgeNote != null -> colors.warning
        isTargeted -> colors.warning
        isSelected -> colors.accent
        isPinned -> colors.accent
        itemIcon != null -> colors.accentMuted
        else -> colors.outline
    }
    // Compose's [ContextMenuArea] takes a `() -> List<ContextMenuItem>` provider,
    // so we remember one (keyed on [menu]) that projects our richer [SlotAction] down to it.
    val menuItems =
            remember(menu) { { menu.map { ContextMenuItem(it.label, it.onChosen) } } }

    // With an empty menu the area is disabled, so right-click does nothing, even though the
    // provider is still passed.
    ContextMenuArea(items = menuItems, enabled = menu.isNotEmpty()) {
        // TopStart places the square at the origin. The badge Row sets its own TopEnd alignment,
        // so it overlays the square's corner instead of sitting beside it.
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // Uses the same conditions as the non-default border branches except itemIcon, so a
            // slot that only holds an item keeps the thin border.
            SlotSquare(
                size = size,
                borderColor = borderColor,
                emphasised =
                    isTargeted ||
                        isSelected ||
                        isPinned ||
                        invalidNote != null ||
                        forgeNote != null ||
                        transcendenceNote != null,
                onClick = onClick,
                contentDescription = contentDescription,
                itemIcon = itemIcon,
                slotIcon = slotIcon,
            )

            // Status badges hug the cell's top-right corner, ordered left-to-right:
            // Transcendence(T), then Forge, then danger.
            Row(
                modifier = Modifier.align(Alignment.TopEnd).padding(BadgeInset),
                horizontalArrangement = Arrangement.spacedBy(BadgeGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Each badge is shown independently, so zero to three may appear. Their emission
                // order fixes the left-to-right order in the Row.
                if (transcendenceNote != null) {
                    TextBadge(
                        text = "T",
                        tint = colors.success,
                        label = transcendenceNote,
                    )
                }
                if (forgeNote != null) {
                    Badge(
                        icon = AppIcons.forge,
                        tint = colors.warning,
                        label = forgeNote,
                    )
                }
                if (invalidNote != null) {
                    Badge(
                        icon = AppIcons.close,
                        tint = colors.danger,
                        label = invalidNote,
                    )
                }
            }
        }
    }
}

/**
 * Shows the note as a tooltip on hover and passes the same text as the icon's content description.
 */
@Composable
private fun Badge(icon: DrawableResource, tint: Color, label: String) {
    AppTooltip(text = label) {
        Box(
            modifier =
                Modifier.size(BadgeSize)
                    .background(AppTheme.colors.surface, CircleShape)
                    .border(1.dp, tint, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(icon = icon, contentDescription = label, size = BadgeIconSize, tint = tint)
        }
    }
}

/** Same shell as [Badge] but renders a letter glyph instead of a drawable. */
@Composable
private fun TextBadge(text: String, tint: Color, label: String) {
    // Mirrors Badge, but the letter is text, so the label is attached through the box's semantics
    // instead of an icon description.
    AppTooltip(text = label) {
        Box(
            modifier =
                Modifier.size(BadgeSize)
                    .background(AppTheme.colors.surface, CircleShape)
                    .border(1.dp, tint, CircleShape)
                    .semantics { this.contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps the glyph on one line inside the fixed 18.dp circle.
            AppText(
                text,
                style = AppTheme.typography.labelSmall,
                color = tint,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws the clickable square; SlotCell supplies the colour and the emphasis already resolved.
 */
@Composable
private fun SlotSquare(
    size: Dp,
    borderColor: Color,
    emphasised: Boolean,
    onClick: () -> Unit,
    contentDescription: String?,
    itemIcon: ByteArray?,
    slotIcon: ByteArray,
) {
    val colors = AppTheme.colors
    // Any note or flag state doubles the border to 2.dp.
    val borderWidth = if (emphasised) 2.dp else 1.dp
    // Modifier order matters here. Clipping before clickable confines the ripple to the rounded
    // shape, and padding comes last so it insets only the icon, not the border or the click area.
    Box(
        modifier =
            Modifier
                .size(size)
                .clip(AppTheme.shapes.small)
                .background(colors.surfaceVariant, AppTheme.shapes.small)
                .border(borderWidth, borderColor, AppTheme.shapes.small)
                .clickable(onClick = onClick)
                .semantics {
                    // The description is set only when given, so a null adds no semantics
                    // description.
                    if (contentDescription != null) {
                        this.contentDescription = contentDescription
                    }
                }
                .padding(AppTheme.spacing.extraSmall),
        contentAlignment = Alignment.Center,
    ) {
        // itemIcon decides what is drawn. slotIcon is drawn only for an empty slot and is ignored
        // otherwise.
        if (itemIcon != null) {
            // The image has no own description because the square's semantics already carry the
            // slot's description.
            AppGameImage(bytes = itemIcon, contentDescription = null, size = size - IconInset)
        } else {
            // Empty slot: show the slot's own icon, faded.
            AppGameImage(
                bytes = slotIcon,
                contentDescription = null,
                size = size - EmptyIconInset,
                modifier = Modifier.alpha(0.45f),
            )
        }
    }
}
