/*
 * Synchronizes the encyclopedia through its repository and records the synchronized version in the
 * game data only when that succeeds.
 */
package fr.selsalin.dostuff.domain.usecase.encyclopedia

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.repository.GameDataRepository

class SynchronizeEncyclopediaUseCase(
    private val repository: EncyclopediaRepository,
    private val gameData: GameDataRepository,
) {

    /**
     * Returns the repository's Outcome unchanged; any non-Success result skips recording the
     * version.
     */
    suspend operator fun invoke(): Outcome<Int> =
        repository.synchronize().also { outcome ->
            if (outcome is Outcome.Success) gameData.recordSynchronizedVersion()
        }
}
