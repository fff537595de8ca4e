/*
 * Changes one preference by giving the preferences repository a transform of the current value.
 */
package fr.selsalin.dostuff.domain.usecase.preferences

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AccentColor
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

/** Replaces the accent colour. */
class SetAccentColorUseCase(private val repository: PreferencesRepository) {

    /**
     * Only accentColor changes in the copy; other preferences keep their current values.
     */
    suspend operator fun invoke(accent: AccentColor): Outcome<AppPreferences> =
        repository.update { it.copy(accentColor = accent) }
}
