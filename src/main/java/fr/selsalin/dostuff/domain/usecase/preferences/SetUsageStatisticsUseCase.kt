/*
 * Turns usage statistics on or off by rewriting the current preferences through the repository.
 */
package fr.selsalin.dostuff.domain.usecase.preferences

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

/**
 * Sets the usage statistics opt-in.
 */
class SetUsageStatisticsUseCase(private val repository: PreferencesRepository) {

    /**
     * True and false are stored as given; no other field changes.
     */
    suspend operator fun invoke(enabled: Boolean): Outcome<AppPreferences> =
        repository.update { it.copy(usageStatistics = enabled) }
}
