/*
 * Stores the welcome flag by applying a one-field copy to the current preferences.
 */
package fr.selsalin.dostuff.domain.usecase.preferences

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

/**
 * Records whether the welcome screen has been acknowledged.
 */
class SetWelcomeAcknowledgedUseCase(private val repository: PreferencesRepository) {

    /**
     * Passing false clears the flag, and ResetAppPreferencesUseCase keeps whatever value this
     * stores.
     */
    suspend operator fun invoke(acknowledged: Boolean): Outcome<AppPreferences> =
        repository.update { it.copy(welcomeAcknowledged = acknowledged) }
}
