package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.repository.PreferencesRepository

/**
 * Serveur de jeu où notre personnage vit, enregistré dans les préférences.
 */
class SetGameServerUseCase(
    private val repository: PreferencesRepository,
) {
    /**
     * Changes only gameServer; every other preference is copied from the current value.
     */
    suspend operator fun invoke(server: GameServer): Outcome<AppPreferences> =
        repository.update { it.copy(gameServer = server) }
}
