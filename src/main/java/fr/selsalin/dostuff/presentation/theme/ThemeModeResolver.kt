package fr.selsalin.dostuff.presentation.theme

import fr.selsalin.dostuff.domain.model.ThemeMode

/** Resolves whether the dark palette should be used for a [ThemeMode]. */
object ThemeModeResolver {
    /**
     * Only SYSTEM depends on systemDark; LIGHT and DARK ignore it.
     */
    fun resolve(mode: ThemeMode, systemDark: Boolean): Boolean = when (mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> systemDark
    }
}
