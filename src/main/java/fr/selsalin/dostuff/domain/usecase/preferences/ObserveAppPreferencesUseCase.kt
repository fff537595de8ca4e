package fr.selsalin.dostuff.domain.usecase.preferences

import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

import kotlinx.coroutines.flow.Flow

/**
 * The reactive application preferences.
 *
 * A thin pass-through to the repository.
 */
class ObserveAppPreferencesUseCase(private val repository: PreferencesRepository) {

    /**
     * Not suspending; the caller collects the flow and receives whatever the repository emits.
     */
    operator fun invoke(): Flow<AppPreferences> = repository.observe()
}
