package fr.selsalin.dostuff.window

import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/**
 * What a title bar drawn by the application needs from its window: the window commands, the
 * window's [state], who draws the window buttons ([controlsMode]), the room the title bar leaves
 * around them, and the modifier that turns its caption into a drag area ([captionModifier]).
 */
@Stable
class WindowChrome(
    private val windowState: WindowState,
    private val onCloseRequest: () -> Unit,
    val state: WindowChromeState,
    val controlsMode: WindowControlsMode,
    val controlsStartInset: Dp,
    val controlsEndInset: Dp,
    val captionModifier: Modifier,
) {
    fun minimize() {
        windowState.isMinimized = true
    }

    fun toggleMaximize() {
        windowState.placement =
            if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
    }

    /** Asks the owner to close the window; the owner decides what closing means. */
    fun close() = onCloseRequest()
}
