package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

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
        val status = state.status
        if (status !is ContextMenuState.Status.Open) return

        val resolvedItems = items()
        // An empty list shows no popup at all, rather than an empty bordered box.
        if (resolvedItems.isEmpty()) return

        Popup(
            popupPositionProvider = AnchoredAtPointer(status.rect),
            onDismissRequest = remember(state) {
                { state.status = ContextMenuState.Status.Closed }
            },
            properties = PopupProperties(focusable = true),
        ) {
            val shape = AppTheme.shapes.small
            // Max intrinsic width makes the column as wide as its widest entry, so the menu
            // neither truncates nor stretches.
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
                            // Closing comes before the action, so an onClick that opens the menu
                            // again is not overwritten back to Closed afterwards.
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
