package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

/** Active ou désactive la synchronisation des prix. */
class SetPriceSyncUseCase(
    private val repository: PreferencesRepository,
) {
    /**
     * Changes only priceSync; the repository's update outcome is returned as is.
     */
    suspend operator fun invoke(enabled: Boolean): Outcome<AppPreferences> =
        repository.update { it.copy(priceSync = enabled) }
}
