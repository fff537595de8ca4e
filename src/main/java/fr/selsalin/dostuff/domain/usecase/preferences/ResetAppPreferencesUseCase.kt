package fr.selsalin.dostuff.domain.usecase.preferences

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

/**
 * Restores the application preferences to their defaults.
 *
 * The welcome acknowledgement is preserved.
 */
class ResetAppPreferencesUseCase(private val repository: PreferencesRepository) {

    /**
     * Built from the current value only to carry welcomeAcknowledged across; every other field
     * comes from AppPreferences.default.
     */
    suspend operator fun invoke(): Outcome<AppPreferences> =
        repository.update { current ->
            AppPreferences.default.copy(welcomeAcknowledged = current.welcomeAcknowledged)
        }
}
