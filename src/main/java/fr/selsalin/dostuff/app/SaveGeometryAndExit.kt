package fr.selsalin.dostuff.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import fr.selsalin.dostuff.domain.usecase.window.SaveWindowGeometryUseCase

internal suspend fun persistWindowGeometry(
    saveWindowGeometry: SaveWindowGeometryUseCase,
    windowState: WindowState,
    applicationScope: ApplicationScope,
    floatingPosition: MutableState<WindowPosition>,
    floatingSize: MutableState<DpSize>,
) {
    // Uses the remembered floating bounds rather than the window state's, so a maximized window is
    // saved with its floating bounds.
    val geometry = WindowGeometryBridge.toGeometry(
        windowState.placement,
        floatingPosition.value,
        floatingSize.value,
    )
    saveWindowGeometry(geometry)
    // Exit happens only after the save call returns.
    applicationScope.exitApplication()
}
