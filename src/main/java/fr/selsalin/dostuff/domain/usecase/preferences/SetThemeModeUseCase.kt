/*
 * Switches the theme mode through the preferences repository's update, which receives the current
 * preferences.
 */
package fr.selsalin.dostuff.domain.usecase.preferences

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.model.ThemeMode
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

/** Replaces the theme mode. */
class SetThemeModeUseCase(private val repository: PreferencesRepository) {

    /**
     * The copy changes themeMode only; the returned Outcome comes straight from the repository.
     */
    suspend operator fun invoke(mode: ThemeMode): Outcome<AppPreferences> =
        repository.update { it.copy(themeMode = mode) }
}
