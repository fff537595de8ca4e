package fr.selsalin.dostuff.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.organism.AppTitleBar
import fr.selsalin.dostuff.window.WindowChrome
import fr.selsalin.dostuff.window.WindowControlsMode

@Composable
fun AppTitleBarHost(
    chrome: WindowChrome,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Window buttons are drawn here only in COMPOSE_DRAWN mode, but the insets and caption
    // modifier are passed through in every mode.
    AppTitleBar(
        title = title,
        onMinimize = chrome::minimize,
        onToggleMaximize = chrome::toggleMaximize,
        onClose = chrome::close,
        modifier = modifier,
        subtitle = subtitle,
        isActive = chrome.state.isActive,
        isMaximized = chrome.state.isMaximized,
        showWindowControls = chrome.controlsMode == WindowControlsMode.COMPOSE_DRAWN,
        controlsStartInset = chrome.controlsStartInset,
        controlsEndInset = chrome.controlsEndInset,
        captionModifier = chrome.captionModifier,
        actions = actions,
    )
}
