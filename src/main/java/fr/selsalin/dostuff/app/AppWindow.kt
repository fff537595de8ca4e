/*
 * Builds the main application window and any extra page windows. It first waits for the saved
 * window geometry to be restored, then opens a decorated window. That window's title bar holds an
 * update button and a settings button, and its body stacks a navigation rail with the navigation
 * host, a welcome overlay and an optional update panel. The live floating position and size are
 * kept in state so the close request can persist them. The navigation state and shared page models
 * are created once here and given both to the main window and to one extra window per destination
 * opened separately.
 */
package fr.selsalin.dostuff.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.rememberWindowState
import fr.selsalin.dostuff.designsystem.molecule.NavigationRailItem
import fr.selsalin.dostuff.designsystem.molecule.WindowControlButton
import fr.selsalin.dostuff.designsystem.organism.AppNavigationRail
import fr.selsalin.dostuff.designsystem.organism.NavigationRailSeparator
import fr.selsalin.dostuff.designsystem.template.AppShell
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.common.getOrElse
import fr.selsalin.dostuff.domain.common.map
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.model.TitleBarMode
import fr.selsalin.dostuff.domain.model.UpdatePhase
import fr.selsalin.dostuff.domain.model.WindowGeometry
import fr.selsalin.dostuff.domain.model.fittedTo
import fr.selsalin.dostuff.domain.repository.AppUpdateRepository
import fr.selsalin.dostuff.domain.usecase.about.GetAppInfoUseCase
import fr.selsalin.dostuff.domain.usecase.window.RestoreWindowGeometryUseCase
import fr.selsalin.dostuff.domain.usecase.window.SaveWindowGeometryUseCase
import fr.selsalin.dostuff.presentation.navigation.Destination
import fr.selsalin.dostuff.presentation.update.UpdateScreen
import fr.selsalin.dostuff.presentation.welcome.WelcomeScreen
import fr.selsalin.dostuff.window.DecoratedWindow
import fr.selsalin.dostuff.window.WindowChromeConfig
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image
import org.koin.compose.koinInject

/**
 * Composes nothing until the geometry is restored, and reads only the title bar mode from the
 * preferences, to choose between system and custom window chrome.
 */
@Composable
fun ApplicationScope.AppWindow(
    preferences: AppPreferences,
) {
    val restore = koinInject<RestoreWindowGeometryUseCase>()
    val save = koinInject<SaveWindowGeometryUseCase>()
    val appInfo = koinInject<GetAppInfoUseCase>()
    val updater = koinInject<AppUpdateRepository>()
    // Collected as state, so a phase or notify change recomposes the title bar tint and the update
    // panel.
    val updateState by updater.state.collectAsState()
    // Toggled by the download button and cleared by the panel's close action. The panel also shows
    // whenever updateState.notify is true.
    var updateVisible by remember { mutableStateOf(false) }
    // Keyed on the phase, so this runs again only when the phase changes. Reaching LAUNCHED exits
    // the whole application, separate windows included.
    LaunchedEffect(updateState.phase) {
        if (updateState.phase == UpdatePhase.LAUNCHED) this@AppWindow.exitApplication()
    }
    // Null until the saved geometry has been restored; nothing is shown before that.
    val restored by produceState<WindowGeometry?>(null, restore) {
        // The fallback is fitted to the current screens before restoring, so even the failure path
        // yields geometry that suits this display setup.
        val screens = WindowGeometryBridge.currentScreenBounds()
        val fallback = WindowGeometryBridge.fallback.fittedTo(screens)
        value = restore(screens, fallback).getOrElse { fallback }
    }
    // This early return also skips rememberWindowState, so the window state is first created from
    // the restored geometry and not from defaults.
    val geometry = restored ?: return

    // Placeholder until the app reports its own name.
    val windowTitle by produceState("Dostuff", appInfo) {
        // Formats the name and version, so name "App" with version "2.0" gives "App v2.0". If the
        // call fails, the placeholder title stays.
        value = appInfo().map { "${it.name} v${it.version}" }.getOrElse { "Dostuff" }
    }

    // Loaded once. If the resource is missing, the icon is null. The stream is closed by use after
    // its bytes are decoded.
    val appIcon = remember {
        Thread.currentThread().contextClassLoader
            .getResourceAsStream("assets/app/logo.png")
            ?.use { BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()) }
    }

    // These values only seed the state on first composition, so later changes to geometry do not
    // move the window.
    val windowState = rememberWindowState(
        placement = WindowGeometryBridge.toPlacement(geometry),
        position = WindowGeometryBridge.toPosition(geometry),
        size = WindowGeometryBridge.toSize(geometry),
    )
    // The close handler launches geometry persistence in this composition-bound scope, so closing
    // does not block on the save.
    val appScope = rememberCoroutineScope()

    // Seeded from the restored geometry, so closing before any move or resize still saves valid
    // values. A new geometry creates fresh states.
    val position = remember(geometry) { mutableStateOf(WindowGeometryBridge.toPosition(geometry)) }
    val size = remember(geometry) { mutableStateOf(WindowGeometryBridge.toSize(geometry)) }
    // Track the live floating position/size across move/resize events so they're
    // known synchronously when the close request fires.
    LaunchedEffect(windowState) {
        // Placement is part of the key so a maximise or restore also re-emits, even though only
        // the floating position and size are stored.
        snapshotFlow { Triple(windowState.placement, windowState.position, windowState.size) }
            .collect(FloatingPlacementCollector(position, size))
    }
    // Remembered without keys, so navigation survives recomposition. It is shared by the main
    // window and every separate page window.
    val navigation = remember { AppNavigationState() }
    // Models live out here (not in the navigation host) so a detached window
    // can render the same model its content tab shows.
    val pageModels = rememberSharedPageModels()
    // This one read drives the rail selection, the title bar subtitle and the settings button
    // tint.
    val currentDestination = navigation.mainRoute.destination
    val titleBarHeight = AppTheme.titleBar.height
    val titleBarMode = preferences.titleBarMode
    // Changing the title bar mode or height produces a new config instance, which resets the key
    // block below.
    val windowConfig = remember(titleBarMode, titleBarHeight) {
        WindowChromeConfig(
            titleBarHeight = titleBarHeight,
            systemTitleBar = preferences.titleBarMode == TitleBarMode.SYSTEM,
        )
    }

    // When the chrome config changes, everything inside is discarded and the decorated window is
    // rebuilt. windowState lives outside this block, so position and size carry over.
    key(windowConfig) {
        val focusRequest = navigation.mainFocusRequest
        // Reads position and size when it runs, so the close handler always saves the latest
        // values rather than those captured at first composition.
        val closeWindow: () -> Unit = remember(appScope, save, windowState, position, size, this@AppWindow) {
            {
                appScope.launch {
                    // Receives the ApplicationScope together with the tracked position and size
                    // states, not snapshots of them.
                    persistWindowGeometry(save, windowState, this@AppWindow, position, size)
                }
            }
        }

        DecoratedWindow(
            scope = this@AppWindow,
            onCloseRequest = closeWindow,
            state = windowState,
            title = windowTitle,
            icon = appIcon,
            chromeConfig = windowConfig,
            focusRequest = focusRequest,
            titleBar = { chrome ->
                AppTitleBarHost(
                    chrome = chrome,
                    title = windowTitle,
                    subtitle = currentDestination.label,
                ) {
                    val updatesLabel = "Mises à jour de Dostuff"
                    // Downloading, available and ready count as pending. Any other phase leaves
                    // the icon in the normal title bar colour.
                    val updatesPending = updateState.phase in listOf(
                        UpdatePhase.AVAILABLE, UpdatePhase.READY, UpdatePhase.DOWNLOADING,
                    )
                    WindowControlButton(
                        icon = AppIcons.download,
                        contentDescription = updatesLabel,
                        onClick = { updateVisible = !updateVisible },
                        tint = if (updatesPending) AppTheme.colors.accent else AppTheme.colors.titleBarContent,
                    )
                    // Settings is selected through the same selectMain path as the rail entries,
                    // and it turns accent-coloured while it is the current destination.
                    WindowControlButton(
                        icon = iconOf(Destination.SETTINGS),
                        contentDescription = Destination.SETTINGS.label,
                        onClick = { navigation.selectMain(Destination.SETTINGS) },
                        tint = if (currentDestination == Destination.SETTINGS) {
                            AppTheme.colors.accent
                        } else {
                            AppTheme.colors.titleBarContent
                        },
                    )
                }
            },
        ) {
            Box(Modifier.fillMaxSize()) {
                AppShell(
                    {},
                    rail = {
                        AppNavigationRail {
                            // Separators go only between groups, so three groups produce two
                            // separators.
                            Destination.RailGroups.forEachIndexed { index, group ->
                                if (index > 0) NavigationRailSeparator()
                                // Each entry can either become the main destination or open in its
                                // own window.
                                group.forEach { entry ->
                                    NavigationRailItem(
                                        icon = iconOf(entry),
                                        label = entry.label,
                                        selected = entry == currentDestination,
                                        onClick = { navigation.selectMain(entry) },
                                        onOpenInNewWindow = { navigation.openSeparate(entry) },
                                    )
                                }
                            }
                        }
                    },
                ) {
                    // Gives the host the shared models, so a page shown here uses the same model
                    // as a separate window for that destination.
                    SharedPageModels(pageModels) {
                        // The method references are remembered so their lambda instances stay
                        // stable across recompositions. The route's request id is passed together
                        // with the consume callback.
                        AppNavigationHost(
                            destination = currentDestination,
                            onNavigate = remember { navigation::navigate },
                            modifier = Modifier.fillMaxSize(),
                            openBuildId = navigation.mainRoute.openBuildId,
                            navigationRequestId = navigation.mainRoute.requestId,
                            consumeNavigationRequest = remember { navigation::consumeRequest },
                        )
                    }
                }
                // Children of the Box are drawn in order, so the welcome screen sits above the
                // shell and the update panel above both.
                WelcomeScreen(Modifier.fillMaxSize())
                // Closing only clears updateVisible, so the panel stays up while the updater keeps
                // notify true.
                if (updateVisible || updateState.notify) {
                    // Pinned to the top-right corner, with its width capped at 32 times the large
                    // spacing.
                    UpdateScreen(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .widthIn(max = AppTheme.spacing.large * 32)
                            .padding(AppTheme.spacing.medium),
                        onClose = { updateVisible = false },
                    )
                }
            }
        }
    }

    // This loop sits outside the key block, so a chrome change passes the new config to these
    // windows instead of discarding their composition.
    navigation.separatePages.forEach { page ->
        // Keyed by destination so each open window keeps a stable identity
        // if another one opens or closes before it.
        key(page.route.destination) {
            // The onClose lambda is remembered per page and closes the window by that page's
            // destination.
            SeparatePageWindow(
                page = page,
                pageModels = pageModels,
                title = windowTitle,
                icon = appIcon,
                chromeConfig = windowConfig,
                onNavigate = remember { navigation::navigate },
                consumeNavigationRequest = remember { navigation::consumeRequest },
                onClose = remember(page) { { navigation.closeSeparate(page.route.destination) } },
            )
        }
    }
}
