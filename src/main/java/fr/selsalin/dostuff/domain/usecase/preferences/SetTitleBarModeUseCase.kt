/*
 * Stores a title bar mode through a transform of the current preferences.
 */
package fr.selsalin.dostuff.domain.usecase.preferences

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.model.TitleBarMode
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

/**
 * Replaces the title bar arrangement.
 */
class SetTitleBarModeUseCase(private val repository: PreferencesRepository) {

    /**
     * Only titleBarMode differs in the copy; theme, accent and all other fields stay as read.
     */
    suspend operator fun invoke(mode: TitleBarMode): Outcome<AppPreferences> =
        repository.update { it.copy(titleBarMode = mode) }
}
