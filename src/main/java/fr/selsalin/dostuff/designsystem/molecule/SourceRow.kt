/*
 * Draws one fixed-height, selectable list row: a thumbnail, a name line, a detail line with the
 * cost, element images and subtitle, and an optional right-aligned metric. Hover is followed in
 * two separate ways: the shared interaction source drives the row's own background, while a raw
 * pointer handler passes enter and exit to the caller through onHover. The whole row is built once
 * as a lambda and then placed either inside a tooltip, when a restriction is given, or on its own.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppTheme

private val RowHeight = 46.dp
private val ThumbnailSize = 30.dp
private val ElementSize = 13.dp
private val MarkerWidth = 2.dp

/**
 * A source row: icon + name + "PA · elements · subtitle" on the left, an optional metric on the
 * right.
 *
 * Display-only: no long-press / context menu. Hover is reported via [onHover]; clicking selects
 * via [onClick].
 *
 * Layout: `icon 30.dp + (text column, weight 1f) + metric`.
 *
 * [restriction] non-null → dimmed, with the restriction shown in a tooltip.
 */
@Composable
fun SourceRow(
    name: String,
    subtitle: String,
    apCost: Int,
    onClick: () -> Unit,
    onHover: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    iconBytes: ByteArray? = null,
    elementIcons: List<ByteArray> = emptyList(),
    metric: String? = null,
    selected: Boolean = false,
    restriction: String? = null,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing

    // Remembered so the same source survives recomposition; it is handed to selectable below, and
    // its hover state feeds isHovered.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Selection beats hover, so a selected row under the pointer keeps accentMuted rather than
    // switching to controlHover.
    val background = when {
        selected -> colors.accentMuted
        isHovered -> colors.controlHover
        else -> Color.Transparent
    }

    // Built as a lambda so the same tree can be emitted inside AppTooltip or bare at the end,
    // without writing it twice.
    val content = @Composable {
        // Reports pointer enter/exit to the caller.
        val pointerHandler = remember(onHover) {
            PointerInputEventHandler {
                awaitPointerEventScope {
                    // Loops for as long as pointer input is active. Only Enter and Exit are
                    // forwarded; moves, presses and every other event type are read and dropped.
                    while (true) {
                        val type = awaitPointerEvent().type
                        when (type) {
                            PointerEventType.Enter -> onHover(true)
                            PointerEventType.Exit -> onHover(false)
                            else -> Unit
                        }
                    }
                }
            }
        }
        // The caller's modifier comes first in the chain, so its settings apply before this row's
        // full width, height, background, pointer handler and selection.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(RowHeight)
                .background(background)
                .pointerInput(Unit, pointerHandler)
                .selectable(
                    selected = selected,
                    interactionSource = interactionSource,
                    indication = null, // hover + selected cover it
                    role = Role.Tab,
                    onClick = onClick,
                ),
        ) {
            // The 2.dp accent bar is the first child of the Box, so it sits at the start edge and
            // the Row, drawn after it, lies over it.
            if (selected) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(MarkerWidth)
                        .background(colors.accent),
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(horizontal = spacing.medium),
                horizontalArrangement = Arrangement.spacedBy(spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A restricted row shows its thumbnail desaturated, matching the dimmed text
                // colours below.
                AppGameImage(
                    bytes = iconBytes,
                    contentDescription = null,
                    size = ThumbnailSize,
                    desaturated = restriction != null,
                )
                Column(modifier = Modifier.weight(1f)) {
                    AppText(
                        text = name,
                        style = AppTheme.typography.titleSmall,
                        color = when {
                            // Restriction is checked before selection, so a row that is both
                            // restricted and selected shows its name in contentSubtle, not accent.
                            restriction != null -> colors.contentSubtle
                            selected -> colors.accent
                            else -> colors.content
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(spacing.hairline),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The cost is shown as the number followed by PA, so an apCost of 3 reads
                        // "3 PA".
                        AppText(
                            text = "$apCost PA",
                            style = AppTheme.typography.labelSmall,
                            color = colors.contentMuted,
                            maxLines = 1,
                        )
                        AppText(
                            text = "·",
                            style = AppTheme.typography.labelSmall,
                            color = colors.contentSubtle,
                            maxLines = 1,
                        )
                        // One 13.dp image per entry, in list order; an empty list puts nothing
                        // between the dot and the subtitle.
                        elementIcons.forEach { element ->
                            AppGameImage(bytes = element, contentDescription = null, size = ElementSize)
                        }
                        // Only the subtitle on this line can be shortened with an ellipsis; the
                        // cost and dot texts set no overflow.
                        AppText(
                            text = subtitle,
                            style = AppTheme.typography.labelSmall,
                            color = colors.contentSubtle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Measured before the weighted column, so the metric is never squeezed.
                if (metric != null) {
                    // The metric is dimmed to contentSubtle when a restriction is present and
                    // shown in the normal content colour otherwise; selection does not change it.
                    AppText(
                        text = metric,
                        style = AppTheme.typography.code,
                        color = if (restriction == null) colors.content else colors.contentSubtle,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                    )
                }
            }
        }
    }

    // A non-null restriction both dims the row above and becomes the tooltip text around the whole
    // row.
    if (restriction != null) {
        AppTooltip(text = restriction) { content() }
    } else {
        content()
    }
}
