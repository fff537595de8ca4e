/*
 * Exposes the game-data repository's status query as an invokable use case, returning its Outcome
 * as is.
 */
package fr.selsalin.dostuff.domain.usecase.gamedata

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.GameDataStatus
import fr.selsalin.dostuff.domain.repository.GameDataRepository

class GetGameDataStatusUseCase(private val repository: GameDataRepository) {
    suspend operator fun invoke(): Outcome<GameDataStatus> = repository.status()
}
