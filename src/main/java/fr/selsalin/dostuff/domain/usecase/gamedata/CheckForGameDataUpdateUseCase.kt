/*
 * Exposes the game-data repository's update check as an invokable use case, passing its Outcome
 * through untouched.
 */
package fr.selsalin.dostuff.domain.usecase.gamedata

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.UpdateCheck
import fr.selsalin.dostuff.domain.repository.GameDataRepository

class CheckForGameDataUpdateUseCase(private val repository: GameDataRepository) {
    suspend operator fun invoke(): Outcome<UpdateCheck> = repository.checkForUpdate()
}
