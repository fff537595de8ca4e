package fr.selsalin.dostuff.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.ViewModelStoreOwner

import fr.selsalin.dostuff.designsystem.template.AppShell
import fr.selsalin.dostuff.domain.model.fittedTo
import fr.selsalin.dostuff.presentation.navigation.Destination
import fr.selsalin.dostuff.window.DecoratedWindow
import fr.selsalin.dostuff.window.WindowChromeConfig

/**
 * A detached page in a window of its own, sharing view models through [pageModels].
 *
 * ```text
 * SeparatePageWindow()
 *     ├── rememberWindowState()                  // from the fitted fallback geometry
 *     ├── AppTitleBarHost()                      // the page's label in the title bar
 *     └── AppShell()
 *           └── SharedPageModels()
 *                 └── AppNavigationHost()
 * ```
 *
 * Titled `<title> · <page label>`. The page keeps its own window state.
 */
@Composable
fun ApplicationScope.SeparatePageWindow(
    page: SeparatePageState,
    pageModels: ViewModelStoreOwner,
    title: String,
    icon: Painter?,
    chromeConfig: WindowChromeConfig,
    onNavigate: (Destination, String?) -> Unit,
    consumeNavigationRequest: (Destination, Long) -> Boolean,
    onClose: () -> Unit,
) {
    // Start from the fallback geometry, fitted to the current screen.
    val geometry = remember {
        // Computed once, so a later change of screen does not refit the window while it stays
        // open.
        WindowGeometryBridge.fallback.fittedTo(WindowGeometryBridge.currentScreenBounds())
    }
    // Created outside key(chromeConfig), so a window rebuilt for a new chrome configuration keeps
    // its current position and size.
    val windowState = rememberWindowState(
        position = WindowGeometryBridge.toPosition(geometry),
        size = WindowGeometryBridge.toSize(geometry),
    )
    // Read from page on every recomposition, so a new route changes the title and content without
    // rebuilding the window; only a new chrome configuration rebuilds it.
    val destination = page.route.destination

    // A new chrome configuration rebuilds the window.
    key(chromeConfig) {
        DecoratedWindow(
            scope = this,
            title = "$title · ${destination.label}",
            icon = icon,
            state = windowState,
            chromeConfig = chromeConfig,
            focusRequest = page.focusRequest,
            onCloseRequest = onClose,
            titleBar = { titleBarChrome ->
                AppTitleBarHost(chrome = titleBarChrome, title = destination.label)
            },
        ) {
            AppShell(
                logo = { Icon(Icons.Outlined.Layers, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary) },
            ) {
                // pageModels also comes from outside the key, so a chrome rebuild reuses the same
                // view model owner.
                SharedPageModels(pageModels) {
                    AppNavigationHost(
                        destination = destination,
                        modifier = Modifier.fillMaxSize(),
                        onNavigate = onNavigate,
                        openBuildId = page.route.openBuildId,
                        navigationRequestId = page.route.requestId,
                        consumeNavigationRequest = consumeNavigationRequest,
                    )
                }
            }
        }
    }
}
