/*
 * Holds the WindowChrome for composition; reading it where no value was provided throws
 * IllegalStateException.
 */
package fr.selsalin.dostuff.window

import androidx.compose.runtime.staticCompositionLocalOf

val LocalWindowChrome = staticCompositionLocalOf<WindowChrome> {
    error("LocalWindowChrome was read outside of a DecoratedWindow content lambda.")
}
