package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shadow depths: flat content, floating overlays (menus, tooltips) and modal dialogs. */
@Immutable
data class Elevation(val none: Dp, val overlay: Dp, val modal: Dp) {
    companion object {
        val Default = Elevation(none = 0.dp, overlay = 8.dp, modal = 16.dp)
    }
}

val LocalElevation = staticCompositionLocalOf { Elevation.Default }
