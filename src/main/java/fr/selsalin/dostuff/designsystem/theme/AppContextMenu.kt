/*
 * Shows a themed context menu through Compose's context menu API. When the menu state is open and
 * the item list is not empty, it opens a focusable popup, anchored by AnchoredAtPointer at the
 * state's rect, holding a column of entry rows. Dismissing the popup sets the state to Closed.
 * Clicking a row does the same before running that item's action. Each entry feeds one interaction
 * source to both the hover tint and the click handler.
 */
package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.hoverBackground

/**
 * Context menu representation drawn with the app theme tokens
 * (shapes, colors and spacing) instead of Compose's default look.
 */
object AppContextMenu : ContextMenuRepresentation {
    @Composable
    override fun Representation(
        state: ContextMenuState,
        items: () -> List<ContextMenuItem>,
    ) {
        // The status is copied to a local so the Open check below smart-casts it, which gives
        // access to its rect.
        val status = state.status
        // Once the status becomes Closed, this early return removes the popup on the next
        // recomposition.
        if (status !is ContextMenuState.Status.Open) return

        // The item list is only built while the menu is open, and an empty list shows no popup at
        // all.
        val resolvedItems = items()
        if (resolvedItems.isEmpty()) return

        Popup(
            popupPositionProvider = AnchoredAtPointer(status.rect),
            onDismissRequest = remember(state) {
                { state.status = ContextMenuState.Status.Closed }
            },
            properties = PopupProperties(focusable = true),
        ) {
            // One shape is used for both the clip and the border, so the outline follows the
            // clipped corners.
            val shape = AppTheme.shapes.small
            // Max intrinsic width sizes the column to its widest label, and each entry's
            // fillMaxWidth then stretches every row to that width.
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Max)
                    .clip(shape)
                    .background(AppTheme.colors.surfaceElevated)
                    .border(1.dp, AppTheme.colors.outline, shape)
                    .padding(AppTheme.spacing.extraSmall),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
            ) {
                resolvedItems.forEach { item ->
                    val onItemClick = remember(state, item) {
                        {
                            // The status is already Closed when the item action runs.
                            state.status = ContextMenuState.Status.Closed
                            item.onClick()
                        }
                    }
                    Entry(label = item.label, onClick = onItemClick)
                }
            }
        }
    }
}

/**
 * A single full-width, single-line text row of a context menu. Hover and
 * press tint the row background; clicking it runs [onClick].
 */
@Composable
private fun Entry(
    label: String,
    onClick: () -> Unit,
) {
    // This single source is shared by hoverBackground and clickable, so clickable's hover and
    // press events drive the tint. A null indication turns off the default ripple.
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
        // maxLines = 1 keeps every row one line high.
        AppText(
            label,
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.content,
            maxLines = 1,
        )
    }
}
