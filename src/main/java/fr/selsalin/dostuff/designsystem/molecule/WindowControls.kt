package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * The minimize / maximise-or-restore / close trio drawn at the end of a title bar.
 *
 * Atomic Design: **molecule**. It arranges three window-control atoms into one composed unit, so
 * every title bar gets the same, correctly-ordered set from a single call. The close button is
 * destructive ([WindowControlButton.isDestructive]).
 *
 * Visibility is decided by the caller via [visible]. All chrome buttons share the resting color
 * [tint], which defaults to the theme's title-bar content token; all behavior is supplied as
 * callbacks.
 *
 * @param onMinimize Called when the minimize button is clicked.
 * @param onToggleMaximize Called when the maximize/restore button is clicked.
 * @param onClose Called when the close button is clicked.
 * @param visible Whether to render at all. Default true.
 * @param isMaximized Drives whether the second button shows `maximize` or `restore` and its label.
 *   Default false.
 * @param enabled Whether the chrome buttons respond to interaction. Default true.
 * @param tint Resting color, inherited by every button. Defaults to `AppTheme.colors.titleBarContent`.
 * @param minimizeLabel Accessibility label for the minimize button. Default `"Minimize"`.
 * @param maximizeLabel Accessibility label shown when maximised-action is "maximize". Default `"Maximize"`.
 * @param restoreLabel Accessibility label shown when maximised-action is "restore". Default `"Restore"`.
 * @param closeLabel Accessibility label for the close button. Default `"Close"`.
 */
@Composable
public fun WindowControls(
    onMinimize: () -> Unit,
    onToggleMaximize: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    isMaximized: Boolean = false,
    enabled: Boolean = true,
    tint: Color = AppTheme.colors.titleBarContent,
    minimizeLabel: String = "Minimize",
    maximizeLabel: String = "Maximize",
    restoreLabel: String = "Restore",
    closeLabel: String = "Close",
    minimizeModifier: Modifier = Modifier,
    maximizeModifier: Modifier = Modifier,
    closeModifier: Modifier = Modifier,
) {
    // Returning here emits nothing, so the title bar reserves no space for the controls and
    // [modifier] is never applied.
    if (!visible) return

    // End arrangement only matters when [modifier] makes the row wider than the three buttons;
    // they then sit against the trailing edge.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every button gets the same [enabled] and [tint].
        WindowControlButton(
            icon = AppIcons.minimize,
            contentDescription = minimizeLabel,
            onClick = onMinimize,
            modifier = minimizeModifier,
            enabled = enabled,
            tint = tint,
        )
        // Icon and label come from the same flag so assistive technology always announces the
        // action the button will perform. The same callback fires in both states; the caller
        // decides which way to toggle.
        WindowControlButton(
            icon = if (isMaximized) AppIcons.restore else AppIcons.maximize,
            contentDescription = if (isMaximized) restoreLabel else maximizeLabel,
            onClick = onToggleMaximize,
            modifier = maximizeModifier,
            enabled = enabled,
            tint = tint,
        )
        // Declaration order is the on-screen order, so close stays last. It is the only button
        // marked destructive.
        WindowControlButton(
            icon = AppIcons.close,
            contentDescription = closeLabel,
            onClick = onClose,
            modifier = closeModifier,
            danger = true,
            enabled = enabled,
            tint = tint,
        )
    }
}
