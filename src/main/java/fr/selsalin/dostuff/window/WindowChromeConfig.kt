package fr.selsalin.dostuff.window

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * How a [DecoratedWindow] is framed: the height of its title bar and whether the system draws the
 * title bar and window buttons ([systemTitleBar]) or the application draws its own.
 */
@Immutable
data class WindowChromeConfig(
    val titleBarHeight: Dp = 32.dp,
    val systemTitleBar: Boolean = false,
)
