package fr.selsalin.dostuff.window

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import fr.selsalin.dostuff.window.diagnostics.windowChromeStrategy
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * A window of [scope] on Compose for Desktop's own [Window], with [titleBar] above [content].
 *
 * With a custom title bar ([WindowChromeConfig.systemTitleBar] false) the window is undecorated:
 * the title bar draws the window buttons and its caption drags the window (a double click
 * maximizes or restores it). With the system title bar the system frames the window and the
 * title bar only carries the title and the actions. Both slots can read the [WindowChrome] through
 * [LocalWindowChrome]. Each new [focusRequest] above zero brings the window to the front.
 */
@Composable
fun DecoratedWindow(
    scope: ApplicationScope,
    onCloseRequest: () -> Unit,
    state: WindowState,
    title: String,
    icon: Painter?,
    chromeConfig: WindowChromeConfig,
    focusRequest: Long = 0L,
    titleBar: @Composable (WindowChrome) -> Unit,
    content: @Composable () -> Unit,
) {
    Window(
        onCloseRequest = onCloseRequest,
        state = state,
        title = title,
        icon = icon,
        // The window is undecorated only while the application draws the title bar; Compose then
        // adds its own resize borders since the window stays resizable.
        undecorated = !chromeConfig.systemTitleBar,
        resizable = true,
    ) {
        var isActive by remember { mutableStateOf(window.isActive) }
        DisposableEffect(window) {
            val listener = object : WindowAdapter() {
                override fun windowActivated(e: WindowEvent) {
                    isActive = true
                }

                override fun windowDeactivated(e: WindowEvent) {
                    isActive = false
                }
            }
            window.addWindowListener(listener)
            onDispose { window.removeWindowListener(listener) }
        }
        LaunchedEffect(focusRequest) {
            if (focusRequest > 0L) {
                state.isMinimized = false
                window.toFront()
                window.requestFocus()
            }
        }

        val captionModifier = if (chromeConfig.systemTitleBar) {
            Modifier
        } else {
            Modifier.windowDrag(window, state)
        }
        val chrome = WindowChrome(
            windowState = state,
            onCloseRequest = onCloseRequest,
            state = WindowChromeState(
                isActive = isActive,
                isMaximized = state.placement == WindowPlacement.Maximized,
                strategy = windowChromeStrategy(chromeConfig),
            ),
            controlsMode = if (chromeConfig.systemTitleBar) WindowControlsMode.SYSTEM else WindowControlsMode.COMPOSE_DRAWN,
            controlsStartInset = 0.dp,
            controlsEndInset = 0.dp,
            captionModifier = captionModifier,
        )
        CompositionLocalProvider(LocalWindowChrome provides chrome) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth().height(chromeConfig.titleBarHeight)) { titleBar(chrome) }
                Box(Modifier.fillMaxWidth().weight(1f)) { content() }
            }
        }
    }
}

/**
 * Moves [window] with the pointer while a press that started here lasts, and toggles maximize on
 * a double press. Positions are read in screen coordinates, since the area moves with the window.
 */
private fun Modifier.windowDrag(window: java.awt.Window, state: WindowState): Modifier =
    pointerInput(window, state) {
        var lastDown = 0L
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val doublePress = down.uptimeMillis - lastDown <= viewConfiguration.doubleTapTimeoutMillis
            // A third press starts a new pair rather than toggling again.
            lastDown = if (doublePress) 0L else down.uptimeMillis
            if (doublePress) {
                state.placement =
                    if (state.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
                return@awaitEachGesture
            }
            // A maximized window stays where it is.
            if (state.placement != WindowPlacement.Floating) return@awaitEachGesture
            val pointerStart = MouseInfo.getPointerInfo()?.location ?: return@awaitEachGesture
            val windowStart = window.location
            do {
                val event = awaitPointerEvent()
                val pointer = MouseInfo.getPointerInfo()?.location ?: break
                window.location = Point(
                    windowStart.x + pointer.x - pointerStart.x,
                    windowStart.y + pointer.y - pointerStart.y,
                )
            } while (event.changes.any { it.pressed })
        }
    }
