/*
 * Immutable window status: active and maximized flags plus a strategy string.
 */
package fr.selsalin.dostuff.window

import androidx.compose.runtime.Immutable

@Immutable
data class WindowChromeState(
    val isActive: Boolean,
    val isMaximized: Boolean,
    val strategy: String,
)
